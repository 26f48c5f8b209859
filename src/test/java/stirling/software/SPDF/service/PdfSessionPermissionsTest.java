/*
 * Tests build one-page PDFs in memory with pdf(), each optionally encrypted with owner password
 * "owner" and user password "user" and optionally carrying a signature field. Each test reloads
 * the bytes with one password or none and exercises the static checks of PdfSessionPermissions.
 * Refusals are asserted as ResponseStatusException, with BAD_REQUEST for an unlisted endpoint and
 * FORBIDDEN for the other refusals. Documents are opened in try-with-resources so they close even
 * when an assertion fails.
 */
package stirling.software.SPDF.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static stirling.software.SPDF.service.PdfSessionPermissions.credentialFingerprint;
import static stirling.software.SPDF.service.PdfSessionPermissions.isOwnerAuthenticated;
import static stirling.software.SPDF.service.PdfSessionPermissions.requireOperation;
import static stirling.software.SPDF.service.PdfSessionPermissions.requireOwner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.jupiter.api.Test;
import org.springframework.web.server.ResponseStatusException;

class PdfSessionPermissionsTest {

    /**
     * MERGE stands for an endpoint gated by the assemble permission, as the noAssembly document's
     * refusal below shows.
     */
    private static final String MERGE = "/api/v1/general/merge-pdfs";
    private static final Class<ResponseStatusException> REFUSAL = ResponseStatusException.class;

    /** A one-page PDF, protected with "owner" and "user" unless permissions is null. */
    private static byte[] pdf(AccessPermission permissions, boolean signed) throws IOException {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            if (signed) {
                PDAcroForm form = new PDAcroForm(document);
                document.getDocumentCatalog().setAcroForm(form);
                PDSignatureField field = new PDSignatureField(form);
                field.setValue(new PDSignature());
                form.getFields().add(field);
            }
            if (permissions != null) {
                document.protect(new StandardProtectionPolicy("owner", "user", permissions));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void credentialFingerprintIsSharedByBothPasswordsAndTiedToTheDocument() throws IOException {
        // One byte array feeds both the user and the owner loads, so both see the same encryption
        // dictionary and document ID.
        byte[] bytes = pdf(new AccessPermission(), false);
        try (PDDocument plain = Loader.loadPDF(pdf(null, false));
                PDDocument user = Loader.loadPDF(bytes, "user");
                PDDocument owner = Loader.loadPDF(bytes, "owner")) {
            // An unencrypted document yields an empty fingerprint rather than a hash.
            assertEquals("", credentialFingerprint(plain));
            String fingerprint = credentialFingerprint(user);
            // An encrypted document yields 64 lowercase hex characters, which is 256 bits. Opening
            // the same file with either password gives the same value.
            assertTrue(fingerprint.matches("[0-9a-f]{64}"));
            assertEquals(fingerprint, credentialFingerprint(owner));
            // Replacing the first document ID entry with different bytes changes the fingerprint,
            // so the ID is one of its inputs.
            user.getDocument().getDocumentID().set(0, new COSString(new byte[16]));
            assertNotEquals(fingerprint, credentialFingerprint(user));
        }
    }

    @Test
    void isOwnerAuthenticatedOnlyForTheOwnerPassword() throws IOException {
        byte[] bytes = pdf(new AccessPermission(), false);
        try (PDDocument plain = Loader.loadPDF(pdf(null, false));
                PDDocument user = Loader.loadPDF(bytes, "user");
                PDDocument owner = Loader.loadPDF(bytes, "owner")) {
            assertTrue(isOwnerAuthenticated(owner));
            assertFalse(isOwnerAuthenticated(user));
            // A document with no encryption at all is never reported as owner-authenticated.
            assertFalse(isOwnerAuthenticated(plain));
        }
    }

    @Test
    void requireOperationFollowsEndpointAndPermissionBits() throws IOException {
        AccessPermission noAssembly = new AccessPermission();
        // Only assembly is denied, so the other operations this test needs stay granted.
        noAssembly.setCanAssembleDocument(false);
        // Denying all four revision 3 bits with the default 40-bit key makes PDFBox write
        // revision 2; modification stays granted.
        AccessPermission revision2 = new AccessPermission();
        revision2.setCanAssembleDocument(false);
        revision2.setCanFillInForm(false);
        revision2.setCanExtractForAccessibility(false);
        revision2.setCanPrintFaithful(false);
        AccessPermission noExtraction = new AccessPermission();
        noExtraction.setCanExtractContent(false);
        AccessPermission noModify = new AccessPermission();
        noModify.setCanModify(false);
        byte[] bytes = pdf(noAssembly, false);
        try (PDDocument plain = Loader.loadPDF(pdf(null, false));
                PDDocument user = Loader.loadPDF(bytes, "user");
                PDDocument owner = Loader.loadPDF(bytes, "owner");
                PDDocument old = Loader.loadPDF(pdf(revision2, false), "user");
                PDDocument split = Loader.loadPDF(pdf(noExtraction, false), "user");
                PDDocument compress = Loader.loadPDF(pdf(noModify, false), "user")) {
            // An endpoint the checks do not list is refused with BAD_REQUEST even on an
            // unencrypted file.
            var unlisted = assertThrows(REFUSAL, () -> requireOperation(plain, "/other", true));
            assertEquals(BAD_REQUEST, unlisted.getStatusCode());
            var assembly = assertThrows(REFUSAL, () -> requireOperation(user, MERGE, true));
            assertEquals(FORBIDDEN, assembly.getStatusCode());
            // The same bytes opened with the owner password pass MERGE despite the denied assembly
            // bit.
            requireOperation(owner, MERGE, true);
            // With honor false, the user-password document passes without its permission bits
            // being enforced.
            requireOperation(user, MERGE, false);
            // MERGE passes on the revision 2 file even though assembly was denied when it was
            // built.
            requireOperation(old, MERGE, true);
            // Split-pages is refused when content extraction is denied.
            var extraction =
                    assertThrows(
                            REFUSAL,
                            () -> requireOperation(split, "/api/v1/general/split-pages", true));
            assertEquals(FORBIDDEN, extraction.getStatusCode());
            // Compress-pdf is refused when modification is denied.
            var modification =
                    assertThrows(
                            REFUSAL,
                            () -> requireOperation(compress, "/api/v1/misc/compress-pdf", true));
            assertEquals(FORBIDDEN, modification.getStatusCode());
        }
    }

    @Test
    void signedDocumentsAreRefused() throws IOException {
        try (PDDocument owner = Loader.loadPDF(pdf(new AccessPermission(), true), "owner");
                PDDocument plain = Loader.loadPDF(pdf(null, true))) {
            // A signature field causes MERGE to be refused even with the owner password and full
            // permissions.
            var operation = assertThrows(REFUSAL, () -> requireOperation(owner, MERGE, true));
            assertEquals(FORBIDDEN, operation.getStatusCode());
            // An unencrypted signed file is also refused by requireOwner with FORBIDDEN.
            var protection = assertThrows(REFUSAL, () -> requireOwner(plain, true));
            assertEquals(FORBIDDEN, protection.getStatusCode());
        }
    }

    @Test
    void requireOwnerNeedsTheOwnerPasswordWhenHonored() throws IOException {
        byte[] bytes = pdf(new AccessPermission(), false);
        try (PDDocument user = Loader.loadPDF(bytes, "user");
                PDDocument owner = Loader.loadPDF(bytes, "owner")) {
            // With honor true, the user password is not enough to change protection; the owner
            // password passes, and honor false lets the user password through.
            var refusal = assertThrows(REFUSAL, () -> requireOwner(user, true));
            assertEquals(FORBIDDEN, refusal.getStatusCode());
            requireOwner(owner, true);
            requireOwner(user, false);
        }
    }
}
