/*
 * Exercises the offline queue rules that turn a technician's note or checklist entry into a
 * QueuedOperationDraft, decide which status a synced operation or photo upload moves to, and count
 * pending work. Drafts come back as Result: a blank actor fails with IllegalStateException and a
 * zero version on a note with IllegalArgumentException. Sync evaluation returns a SyncOutcome
 * holding the next status, an optional message and an optional server version. The private helpers
 * fix every argument except the one under test, so each assertion changes a single input.
 */
package bo.semecanicos.app.data.sync

import bo.semecanicos.app.data.remote.SincronizarOperacionResponse as Resp
import bo.semecanicos.app.data.sync.OfflineQueueRules as R
import org.junit.Assert.*
import org.junit.Test

class OfflineQueueRulesTest {
    /**
     * The timestamp is passed with surrounding spaces, and the expected payload shows it trimmed.
     */
    private fun note(nota: String, actor: String = "u1", v: Int = 1) = R.createNoteDraft("o1", "t1", actor, nota, v, " 2025-01-01 ", "op1")
    private fun check(punto: String = "Frenos", estado: String = "OK", obs: String? = null, actor: String = "u1", v: Int = 1) =
        R.createChecklistDraft("o1", "t1", actor, punto, estado, obs, v, "op2")
    /**
     * Base version 3 is fixed here and is what the conflict message quotes against the server
     * version; err becomes a RuntimeException whose message is the error text.
     */
    private fun sync(enabled: Boolean = true, tipo: String = "NOTA_TECNICA", resp: Resp? = null, err: String? = null, actor: Boolean = true) =
        R.evaluateOfflineSyncResult(actor, enabled, tipo, 3, resp, err?.let(::RuntimeException))
    private fun photo(enabled: Boolean = true, confirmed: Boolean = true, err: String? = null, msg: String? = null, actor: Boolean = true) =
        R.evaluatePhotoSyncAttempt(actor, enabled, confirmed, err?.let(::RuntimeException), msg)

    @Test
    fun actorMatchRequiresNonBlankCurrentUid() {
        assertTrue(R.belongsToCurrentActor("u1", "u1"))
        assertFalse(R.belongsToCurrentActor("u1", "u2"))
        // Two equal empty strings still do not match, so an empty current uid never owns a queued
        // operation.
        assertFalse(R.belongsToCurrentActor("", ""))
        assertFalse(R.belongsToCurrentActor("u1", null))
    }

    @Test
    fun noteDraft() {
        // The note is trimmed only at its ends, and its inner newline and tab are kept and escaped
        // in the payload JSON.
        assertEquals(QueuedOperationDraft("op1", "o1", "t1", "u1", "NOTA_TECNICA", """{"nota":"Pastillas\n\tok","createdAtIso":"2025-01-01"}""", 1),
            note("  Pastillas\n\tok  ").getOrThrow())
        // Both note limits are met at their edge: 1000 characters after trimming and 1200 before
        // it.
        assertTrue(note("x".repeat(1000).padStart(1200)).isSuccess)
        assertTrue(note("x", actor = " ").exceptionOrNull() is IllegalStateException)
        assertTrue(note("x", v = 0).exceptionOrNull() is IllegalArgumentException)
        // Each entry breaks one rule: blank text, 1001 trimmed characters, 1201 raw characters
        // with only 1000 left after trimming, and the BEL control character.
        listOf("  ", "x".repeat(1001), "x".repeat(1000).padStart(1201), "a\u0007b").forEach { assertTrue(note(it).isFailure) }
    }

    @Test
    fun checklistDraft() {
        // Punto, estado and observación are each trimmed; the observación keeps its inner newline,
        // whereas a tab in the punto is rejected below.
        val d = check(punto = " Frenos ", estado = " OBSERVACION ", obs = " Ruido\nleve ").getOrThrow()
        assertEquals("CHECKLIST_ITEM" to """{"punto":"Frenos","estado":"OBSERVACION","observacion":"Ruido\nleve"}""", d.tipo to d.payloadJson)
        // A blank observación is left out of the payload altogether rather than stored as an empty
        // string.
        assertEquals("""{"punto":"ab","estado":"OK"}""", check(punto = "ab", obs = "  ").getOrThrow().payloadJson)
        // Checklist limits at their edge: a punto of 120 trimmed and 150 raw characters, and an
        // observación of 500.
        assertTrue(check(punto = "p".repeat(120).padStart(150), obs = "o".repeat(500)).isSuccess)
        assertTrue(check(actor = "").exceptionOrNull() is IllegalStateException)
        // Estado is case sensitive, so lowercase ok fails, as do a zero version, a 501-character
        // observación and a control character.
        listOf(check(v = 0), check(estado = "ok"), check(obs = "o".repeat(501)), check(obs = "a\u0007b")).forEach { assertTrue(it.isFailure) }
        // Punto needs at least two characters, since "a" fails here while "ab" passes above.
        listOf("a", "p".repeat(121), "p".repeat(120).padStart(151), "Fre\tnos").forEach { assertTrue(it, check(punto = it).isFailure) }
    }

    @Test
    fun nulIsRejectedAsControlCharacter() {
        // The NUL character counts as a control character in each free-text field.
        assertTrue(note("a\u0000b").isFailure)
        assertTrue(check(punto = "Fre\u0000nos").isFailure)
        assertTrue(check(obs = "a\u0000b").isFailure)
    }

    @Test
    fun syncOutcomes() {
        // With sync disabled, the outcome is RECHAZADO for another actor or for FOTO_BORRADOR, but
        // ERROR for the current actor's note.
        assertEquals("RECHAZADO", sync(enabled = false, actor = false).nextStatus)
        assertEquals("RECHAZADO", sync(enabled = false, tipo = "FOTO_BORRADOR").nextStatus)
        assertEquals("ERROR", sync(enabled = false).nextStatus)
        // These error codes, including lowercase p0001, reject the operation outright.
        listOf("42501", "p0001", "22023", "23505").forEach { assertEquals(it, "RECHAZADO", sync(err = it).nextStatus) }
        // Any other error, and a call with neither a response nor an error, yields ERROR.
        assertEquals(listOf("ERROR", "ERROR"), listOf(sync(err = "HTTP 401 timeout"), sync()).map { it.nextStatus })
        // A conflict wins over sincronizado = true: the message quotes server version 5 against
        // the fixed base 3, and the outcome carries 5.
        assertEquals(SyncOutcome("CONFLICTO_VERSION", "La orden cambió en servidor (versión 5 vs base 3). Revisa antes de reenviar.", 5),
            sync(resp = Resp(sincronizado = true, conflicto = true, versionServidor = 5)))
        // Without versionServidor, the conflict message says the version is unknown.
        assertTrue(sync(resp = Resp(conflicto = true)).message!!.contains("versión desconocida"))
        // A response that is neither synced nor conflicting passes its motivo on as the message.
        assertEquals(SyncOutcome("ERROR", "motivo"), sync(resp = Resp(motivo = "motivo")))
        assertEquals("ERROR", sync(resp = Resp()).nextStatus)
        assertEquals(SyncOutcome("SINCRONIZADO", null), sync(resp = Resp(sincronizado = true)))
    }

    @Test
    fun photoOutcomes() {
        // Unlike notes, a disabled photo sync is RECHAZADO even for the current actor.
        assertEquals("RECHAZADO", photo(enabled = false, actor = false).nextStatus)
        assertEquals("RECHAZADO", photo(enabled = false).nextStatus)
        // Photo errors add no_autorizado and HTTP 403 to the rejecting codes, and the msg argument
        // does not change this.
        listOf("42501", "22023", "23505", "p0001", "no_autorizado", "HTTP 403 Forbidden").forEach { assertEquals(it, "RECHAZADO", photo(err = it, msg = "x").nextStatus) }
        // 403 is matched as a whole status code, so HTTP 14031 stays ERROR.
        listOf("HTTP 14031", "timeout").forEach { assertEquals(it, "ERROR", photo(err = it).nextStatus) }
        // With no exception, a server message carrying 42501 gives ERROR rather than RECHAZADO,
        // with a readable message that starts with No tienes.
        assertTrue(photo(msg = "42501").let { it.nextStatus == "ERROR" && it.message!!.startsWith("No tienes") })
        // An unconfirmed upload with a blank message is still ERROR.
        assertEquals("ERROR", photo(confirmed = false, msg = " ").nextStatus)
        assertEquals(SyncOutcome("SINCRONIZADO", null), photo())
    }

    @Test
    fun pendingCountsClampNegatives() {
        // Negative counts are clamped to zero before summing, so -2 and 3 give 3.
        assertEquals(3, R.totalPendingCount(-2, 3))
        // The warning needs at least one pending item after clamping; -1 and 0 give none.
        assertFalse(R.requiresLogoutWarning(-1, 0))
        assertTrue(R.requiresLogoutWarning(0, 1))
    }
}
