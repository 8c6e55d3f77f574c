/*
 * Gathers the column names that remote reads request for each table or view, and turns each name
 * list into a postgrest Columns projection. The plain lists come first, and the Columns values
 * near the end are built from them, so a list is edited in one place and its projection follows.
 * Two lists are derived rather than written out: the owner workshop set extends the public one,
 * and the short evidence set is a subset of the full one. Callers pass the Columns constants to
 * select calls to fetch only the named columns.
 */
package bo.semecanicos.app.data.remote

import io.github.jan.supabase.postgrest.query.Columns

/**
 * Proyecciones explícitas por tabla/vista.
 *
 * Cada constante reúne los nombres de columna de su lista para que los call
 * sites no dupliquen ni desordenen los nombres.
 */
internal object SupabaseProjections {

    val PERFIL_COLUMNS = listOf(
        "id", "rol", "nombre", "telefono", "es_invitado", "creado_en", "actualizado_en",
    )

    val VEHICULO_COLUMNS = listOf(
        "id", "perfil_id", "marca", "modelo", "anio", "anio_aproximado",
        "categoria", "origen", "complejidad_mecanica", "alias", "placa",
        "archivado", "clasificacion_confirmada_por", "clasificacion_confirmada_en",
        "version", "creado_en", "actualizado_en",
    )

    // Columnas visibles públicamente; `owner_id` queda fuera.
    val TALLER_PUBLICO_COLUMNS = listOf(
        "id", "slug", "nombre", "telefono_whatsapp", "direccion",
        "zona_horaria", "moneda",
        "horario_apertura", "horario_cierre", "dias_atencion", "capacidad_bahias",
        "marcas_excluidas", "factores_ajuste", "activo", "version",
    )

    // Superconjunto para `taller_owner`: las columnas públicas más los tres
    // campos que el dueño sí puede leer.
    val TALLER_OWNER_COLUMNS =
        TALLER_PUBLICO_COLUMNS + listOf("owner_id", "creado_en", "actualizado_en")

    val CATALOGO_SERVICIO_COLUMNS = listOf(
        "id", "taller_id", "codigo", "nombre", "mano_obra_min", "mano_obra_max",
        "repuesto_min", "repuesto_max", "repuesto_pendiente", "duracion_min",
        "activo", "es_demo",
    )

    /**
     * The narrowest projection here: a select with it returns only the order id.
     */
    val ORDEN_ID_COLUMNS = listOf("id")

    /**
     * Same columns in the same order as ORDEN_DETALLE_COLUMNS, minus five: vehiculo_snapshot,
     * sintomas, diagnostico_se, diagnostico_final and fue_editado_manualmente, which leaves 17
     * columns against 22.
     */
    val ORDEN_RESUMEN_COLUMNS = listOf(
        "id", "numero", "taller_id", "perfil_id", "vehiculo_id", "moneda",
        "rango_estimado_min", "rango_estimado_max", "monto_formal_final",
        "estado", "fecha_cita", "duracion_estimada_min", "origen",
        "version", "cerrado_en", "creado_en", "actualizado_en",
    )

    val ORDEN_DETALLE_COLUMNS = listOf(
        "id", "numero", "taller_id", "perfil_id", "vehiculo_id",
        "vehiculo_snapshot", "sintomas", "diagnostico_se", "diagnostico_final",
        "fue_editado_manualmente", "moneda", "rango_estimado_min",
        "rango_estimado_max", "monto_formal_final", "estado", "fecha_cita",
        "duracion_estimada_min", "origen", "version", "cerrado_en",
        "creado_en", "actualizado_en",
    )

    /**
     * Each row carries the previous and new state, together with both actor_id and actor_sistema
     * to identify who made the change.
     */
    val HISTORIAL_ESTADO_COLUMNS = listOf(
        "id", "orden_id", "estado_anterior", "estado_nuevo",
        "actor_id", "actor_sistema", "motivo", "creado_en",
    )

    val COTIZACION_COLUMNS = listOf(
        "id", "orden_id", "tipo", "grupo_id", "numero_version", "sustituye_a",
        "estado", "moneda", "total", "creada_por", "publicada_en",
        "version", "creado_en", "actualizado_en",
    )

    val COTIZACION_ITEM_COLUMNS = listOf(
        "id", "cotizacion_id", "orden_visual", "descripcion", "servicio_codigo",
        "cantidad", "precio_unitario", "subtotal", "creado_en",
    )

    val RESPUESTA_COTIZACION_COLUMNS = listOf(
        "id", "cotizacion_id", "decision", "actor_id", "creado_en",
        "resumen_items", "importe_aprobado",
    )

    /**
     * The full evidence set has 17 columns, and EVIDENCIA_SYNC_COLUMNS below keeps six of them;
     * that subset is written out by hand, so a name added here does not reach it.
     */
    val EVIDENCIA_COLUMNS = listOf(
        "id", "orden_id", "autor_id", "cotizacion_item_id",
        "finalidad", "visibilidad", "bytes_reservados", "bytes_reales", "mime",
        "hash_sha256", "estado", "publicada_en", "publicada_por",
        "version", "creado_en", "confirmado_en", "actualizado_en",
    )

    // Subconjunto reducido de evidencia: identidad, hash, estado y versión.
    val EVIDENCIA_SYNC_COLUMNS = listOf(
        "id", "orden_id", "autor_id", "hash_sha256", "estado", "version",
    )

    val NOTIFICACION_COLUMNS = listOf(
        "id", "perfil_id", "orden_id", "cotizacion_id",
        "tipo", "titulo", "cuerpo", "leida", "creado_en",
    )

    /**
     * Shares id, orden_id, taller_id, autor_id, instalacion_id, operacion_id, version_base and
     * creado_en with CHECKLIST_REGISTRO_COLUMNS, but the two lists are separate, so a shared name
     * must be changed in each.
     */
    val NOTA_TECNICA_COLUMNS = listOf(
        "id", "orden_id", "taller_id", "autor_id", "instalacion_id", "operacion_id",
        "nota", "creado_en_cliente", "version_base", "creado_en",
    )

    val CHECKLIST_REGISTRO_COLUMNS = listOf(
        "id", "orden_id", "taller_id", "autor_id", "instalacion_id", "operacion_id",
        "punto", "estado", "observacion", "version_base", "creado_en",
    )

    /**
     * Each projection is built once, when the object is initialized, from the list declared above
     * it, so these lines must stay after the lists they read.
     */
    val PERFIL = Columns.list(PERFIL_COLUMNS)
    val VEHICULO = Columns.list(VEHICULO_COLUMNS)
    val TALLER_PUBLICO = Columns.list(TALLER_PUBLICO_COLUMNS)
    /**
     * Carries 18 columns: the 15 public ones in their order, followed by owner_id, creado_en and
     * actualizado_en.
     */
    val TALLER_OWNER = Columns.list(TALLER_OWNER_COLUMNS)
    val CATALOGO_SERVICIO = Columns.list(CATALOGO_SERVICIO_COLUMNS)

    val ORDEN_ID = Columns.list(ORDEN_ID_COLUMNS)
    val ORDEN_RESUMEN = Columns.list(ORDEN_RESUMEN_COLUMNS)
    val ORDEN_DETALLE = Columns.list(ORDEN_DETALLE_COLUMNS)
    val HISTORIAL_ESTADO = Columns.list(HISTORIAL_ESTADO_COLUMNS)
    val COTIZACION = Columns.list(COTIZACION_COLUMNS)
    val COTIZACION_ITEM = Columns.list(COTIZACION_ITEM_COLUMNS)
    val RESPUESTA_COTIZACION = Columns.list(RESPUESTA_COTIZACION_COLUMNS)
    val EVIDENCIA = Columns.list(EVIDENCIA_COLUMNS)
    /**
     * A six-column projection taken from the evidence subset, against 17 columns for EVIDENCIA.
     */
    val EVIDENCIA_SYNC = Columns.list(EVIDENCIA_SYNC_COLUMNS)
    val NOTIFICACION = Columns.list(NOTIFICACION_COLUMNS)
    val NOTA_TECNICA = Columns.list(NOTA_TECNICA_COLUMNS)
    val CHECKLIST_REGISTRO = Columns.list(CHECKLIST_REGISTRO_COLUMNS)

}
