/*
 * Gates operations on password-protected PDFs using the access permissions PDFBox grants after a
 * document is opened, and builds a hash that identifies the credentials a document is protected
 * with. credentialFingerprint digests the encryption dictionary's password entries plus the first
 * document ID. isOwnerAuthenticated infers owner access from the current permission set.
 * requireOperation and requireOwner build on it to throw HTTP errors before an endpoint alters a
 * document. All methods are static and share no state.
 */
package stirling.software.SPDF.service;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public final class PdfSessionPermissions {

    private PdfSessionPermissions() {}

    /**
     * Unencrypted documents yield an empty string. Otherwise O, U, OE and UE are fed in that fixed
     * order, each as a one-byte length then its bytes, or a single zero byte when absent. The
     * first ID element follows, giving 64 hex characters.
     */
    public static String credentialFingerprint(PDDocument document) throws IOException {
        if (!document.isEncrypted()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            COSDictionary dictionary = document.getEncryption().getCOSObject();
            for (COSName key : new COSName[] {COSName.O, COSName.U, COSName.OE, COSName.UE}) {
                if (dictionary.getDictionaryObject(key) instanceof COSString value) {
                    byte[] bytes = value.getBytes();
                    digest.update((byte) bytes.length);
                    digest.update(bytes);
                } else {
                    digest.update((byte) 0);
                }
            }
            COSArray documentId = document.getDocument().getDocumentID();
            if (documentId != null
                    && documentId.size() > 0
                    && documentId.getObject(0) instanceof COSString id) {
                digest.update(id.getBytes());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // A missing SHA-256 provider is rethrown as IOException, so callers handle a single
            // checked exception type.
            throw new IOException("PDF credential verification is unavailable", exception);
        }
    }

    /**
     * Returns false for unencrypted input. It throws for any non-password security handler.
     * Otherwise it reports owner access whenever PDFBox did not mark the current permissions
     * read-only.
     */
    public static boolean isOwnerAuthenticated(PDDocument document) throws IOException {
        if (!document.isEncrypted()) {
            return false;
        }
        SecurityHandler<?> handler = document.getEncryption().getSecurityHandler();
        if (!(handler instanceof StandardSecurityHandler)) {
            throw new IOException("Only password-based PDF protection is supported");
        }
        return !document.getCurrentAccessPermission().isReadOnly();
    }

    public static void requireOperation(
            PDDocument document, String endpoint, boolean honorOwnerPasswords)
            throws IOException {
        AccessPermission permissions = document.getCurrentAccessPermission();
        // The endpoint is resolved before the encryption check, so an unlisted endpoint gets 400
        // even for an unencrypted document. The revision lookup runs only when the document is
        // encrypted, because the && short-circuits first.
        boolean granted =
                switch (endpoint) {
                    // Revision 2 handlers have no separate assemble bit; modify covers it
                    case "/api/v1/general/rotate-pdf",
                            "/api/v1/general/remove-pages",
                            "/api/v1/general/rearrange-pages",
                            "/api/v1/general/merge-pdfs" ->
                            document.isEncrypted()
                                            && document.getEncryption().getRevision() == 2
                                    ? permissions.canModify()
                                    : permissions.canAssembleDocument();
                    case "/api/v1/general/split-pages",
                            "/api/v1/general/split-pdf-by-sections",
                            "/api/v1/general/split-by-size-or-count",
                            "/api/v1/general/split-pdf-by-chapters",
                            "/api/v1/general/split-for-poster-print",
                            "/api/v1/misc/auto-split-pdf" ->
                            permissions.canExtractContent();
                    case "/api/v1/misc/compress-pdf" -> permissions.canModify();
                    default ->
                            throw new ResponseStatusException(
                                    HttpStatus.BAD_REQUEST,
                                    "This operation cannot preserve PDF protection");
                };
        // Unencrypted documents pass once their endpoint is recognised.
        if (!document.isEncrypted()) {
            return;
        }
        // A signed encrypted document is rejected here whatever password opened it and whatever
        // the flag says.
        if (!document.getSignatureDictionaries().isEmpty()) {
            throw new ResponseStatusException(
                    HttpStatus.FORBIDDEN, "Signed protected PDFs support viewing only");
        }
        // With honorOwnerPasswords false, permission bits are ignored. Example: a split request on
        // a document opened with the user password, where extraction is not allowed, gives granted
        // false and is refused with 403. An owner-authenticated session passes the same request.
        if (honorOwnerPasswords && !isOwnerAuthenticated(document) && !granted) {
            throw new ResponseStatusException(
                    HttpStatus.FORBIDDEN, "This operation requires the permissions password");
        }
    }

    /**
     * The owner check applies only to encrypted documents. The signature check runs afterwards and
     * also covers unencrypted ones, unlike in requireOperation.
     */
    public static void requireOwner(PDDocument document, boolean honorOwnerPasswords)
            throws IOException {
        if (honorOwnerPasswords && document.isEncrypted() && !isOwnerAuthenticated(document)) {
            throw new ResponseStatusException(
                    HttpStatus.FORBIDDEN, "Changing PDF protection requires the permissions password");
        }
        if (!document.getSignatureDictionaries().isEmpty()) {
            throw new ResponseStatusException(
                    HttpStatus.FORBIDDEN, "Changing protection on signed PDFs is not supported");
        }
    }
}
