package com.velvomex.migarante.ui.theme

// ── Datos de soporte ──────────────────────────────────────────────────────────
private const val APP_EMAIL_CONTACTO  = "soporte@contacto.example"
/**
 * Private consts are inlined at compile time and visible only inside this file. The FAQ answer on
 * data handling sends users to the Privacy Policy, so this link and that text should describe the
 * same policy.
 */
private const val APP_URL_PRIVACIDAD  = "https://legal.example/privacidad.html"
/**
 * The terms page should agree with the cancellation, penalty and commission rules that the FAQ
 * answers spell out as literal prose. Those answers state rates such as 7–30%, 18% and the 5%
 * platform cut as plain text, so no computed value updates them.
 */
private const val APP_URL_TC          = "https://legal.example/terminos.html"
/**
 * This is a literal string, not read from the build, so the shown version changes only when this
 * line is edited.
 */
private const val APP_VERSION         = "1.0.0"
private const val APP_DESARROLLADOR   = "Estudio Ejemplo"

// ── Preguntas frecuentes ──────────────────────────────────────────────────────
private val faqItems = listOf(
    FaqItem(
        pregunta  = "¿Cómo funciona MiGarante?",
        respuesta = "MiGarante es una plataforma tecnológica que conecta inquilinos con garantes verificados. El inquilino completa su perfil, sube su documentación y envía solicitudes a garantes. Si el garante acepta, coordinan la firma del contrato de alquiler en la inmobiliaria, escribanía o directamente con el propietario según corresponda. La comisión al garante puede ser mensual (7%, 10%, 15%, 23% o 30% sobre el precio del alquiler vigente cada mes, ajustándose automáticamente con cada actualización del alquiler) o anual fija (18% calculado sobre el precio del alquiler al inicio de cada año de contrato). Adicionalmente, MiGarante cobra una comisión del 5% sobre la comisión del garante por el uso de la plataforma, independientemente de la modalidad elegida. MiGarante actúa como intermediario tecnológico y agente de cobro, sin ser parte del contrato de alquiler.",
    ),
    FaqItem(
        pregunta  = "¿Cuánto cobra el garante?",
        respuesta = "El garante elige su comisión al momento de aceptar una solicitud. En modalidad mensual puede cobrar el 7%, 10%, 15%, 23% o 30% sobre el alquiler vigente cada mes, ajustándose con cada actualización del precio. En modalidad anual cobra el 18% fijo calculado sobre el precio del alquiler al inicio de cada año. MiGarante retiene un 5% de esa comisión como cargo por uso de la plataforma y transfiere el resto al garante dentro de las 48 horas hábiles de acreditado el pago.",
    ),
    FaqItem(
        pregunta  = "¿Qué pasa si el inquilino no paga?",
        respuesta = "Si el inquilino no abona en término, MiGarante notifica al garante automáticamente. El garante es quien asume la responsabilidad frente al propietario, ya que actúa como garantía del contrato de alquiler. Desde la plataforma puede hacer seguimiento del estado del pago y contactar al equipo de soporte para gestionar el caso. Cabe destacar que el incumplimiento de pagos impacta negativamente en el score del inquilino dentro de la plataforma, lo que puede dificultar seriamente la posibilidad de conseguir un garante para futuros alquileres. MiGarante no se responsabiliza por incumplimientos de pago entre las partes, pero facilita la comunicación y el registro de la situación.",
    ),
    FaqItem(
        pregunta  = "¿Cuánto tarda en verificarse mi cuenta?",
        respuesta = "La verificación de documentos suele tardar entre 24 y 72 horas hábiles desde que subís toda la documentación requerida. Durante ese período el equipo de MiGarante revisa que los documentos sean válidos, legibles y correspondan a la persona registrada. Recibirás una notificación en la app cuando tu perfil sea aprobado o en caso de que se requiera alguna corrección. Hasta tanto tu perfil no esté verificado no podrás enviar ni recibir solicitudes de garantía, ni ofrecerte como garante.",
    ),
    FaqItem(
        pregunta  = "¿Puedo cancelar un contrato activo?",
        respuesta = "El contrato de alquiler se firma físicamente en la inmobiliaria, escribanía o directamente con el propietario según corresponda, y es un acuerdo legal entre el inquilino y el propietario, ajeno a MiGarante. Desde la plataforma se gestiona únicamente la relación de garantía y el cobro de comisiones.\n\nSi el garante quiere darse de baja del contrato activo: puede hacerlo desde la app, pero esto impacta negativamente en su score y deja de percibir comisiones. Si el inquilino está al día con sus pagos, el garante recibirá un apercibimiento y su cuenta quedará suspendida por 30 días, durante los cuales podrá ver la app pero no operar, con excepción del canal de soporte. Si en cambio el inquilino tenía pagos pendientes al momento de la baja, la misma se considera justificada y no genera apercibimiento.\n\nSi el inquilino quiere darse de baja del contrato de alquiler: debe gestionarlo directamente con la inmobiliaria, escribanía o propietario según corresponda. Si decide dejar de pagar comisiones a través de la app, será severamente penalizado y no podrá solicitar nuevos garantes por un plazo de 6 meses. El garante será notificado, dejará de percibir comisiones por parte de MiGarante — lo cual no es responsabilidad de la plataforma — y será priorizado en las búsquedas de inquilinos que necesiten garante. Respecto a las comisiones al momento de la baja: si el inquilino pagó antes del día 10 y se da de baja antes del día 10, no corresponde abonar mes adicional. Si pagó antes del día 10 pero se da de baja después del día 10, se abona el mes siguiente al garante. Si se da de baja entre el día 10 y el 30, se abona el mes vigente.",
    ),
    FaqItem(
        pregunta  = "¿Cómo se calcula el score?",
        respuesta = "El score es una puntuación interna de MiGarante que refleja la reputación y confiabilidad de cada usuario dentro de la plataforma. Los garantes inician con 5.0 y los inquilinos con 3.0, y se actualiza mensualmente en base a varios factores: historial de pagos (puntualidad y cumplimiento), reseñas recibidas de la contraparte al finalizar un contrato, documentación verificada y comportamiento general en la plataforma. Un score alto facilita conseguir garantes o inquilinos rápidamente, mientras que incumplimientos como pagos tardíos, bajas anticipadas injustificadas o reseñas negativas lo reducen considerablemente. El score es público dentro de la plataforma y visible para los usuarios con quienes interactuás.",
    ),
    FaqItem(
        pregunta  = "¿Qué documentos necesito subir?",
        respuesta = "Para completar tu perfil y poder operar en la plataforma necesitás subir la siguiente documentación:\n\nInquilino: DNI (frente y dorso), últimos 3 recibos de sueldo o constancia de ingresos, certificado de antecedentes penales e informe Veraz o similar.\n\nGarante: DNI (frente y dorso), últimos 3 recibos de sueldo o escritura de propiedad, certificado de antecedentes penales e informe Veraz o similar.\n\nToda la documentación es revisada por el equipo de MiGarante y solo es visible para el personal de verificación. Sin la documentación completa y aprobada no podrás enviar solicitudes, aceptarlas ni ofrecerte como garante.",
    ),
    FaqItem(
        pregunta  = "¿Mis datos están seguros?",
        respuesta = "Sí. Toda la información personal y documentación subida a la plataforma se almacena de forma encriptada en los servidores de Google Firebase, uno de los servicios de infraestructura más seguros del mundo. El acceso a tus documentos está restringido exclusivamente al equipo de verificación de MiGarante y nunca son compartidos con terceros sin tu consentimiento. MiGarante cumple con la Ley 25.326 de Protección de Datos Personales de la República Argentina. Podés consultar nuestra Política de Privacidad completa desde la sección Mi cuenta dentro de la app.",
    ),
)
