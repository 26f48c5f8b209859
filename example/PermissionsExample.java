/*
 * Opens the PDF named by the first argument with the given password and prints its credential
 * fingerprint and whether the owner password opened it. It then runs the endpoint check and the
 * change-protection check through report, which prints "allowed" or the refusal's status code and
 * reason.
 */
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.web.server.ResponseStatusException;

import stirling.software.SPDF.service.PdfSessionPermissions;

// Run with Java's source launcher: FILE PASSWORD ENDPOINT [HONOR]
public class PermissionsExample {

    public static void main(String[] args) throws Exception {
        String endpoint = args[2];
        // HONOR is true when the fourth argument is absent; otherwise only the text "true", in any
        // letter case, keeps it on.
        boolean honor = args.length < 4 || Boolean.parseBoolean(args[3]);
        try (PDDocument document = Loader.loadPDF(new File(args[0]), args[1])) {
            System.out.println(
                    "fingerprint: " + PdfSessionPermissions.credentialFingerprint(document));
            System.out.println(
                    "owner password: " + PdfSessionPermissions.isOwnerAuthenticated(document));
            report(
                    endpoint,
                    () -> PdfSessionPermissions.requireOperation(document, endpoint, honor));
            report("change protection", () -> PdfSessionPermissions.requireOwner(document, honor));
        }
    }

    interface Check {
        void run() throws Exception;
    }

    /**
     * Only a ResponseStatusException counts as a refusal here; any other exception from the check
     * propagates out of main.
     */
    private static void report(String label, Check check) throws Exception {
        try {
            check.run();
            System.out.println(label + ": allowed");
        } catch (ResponseStatusException refusal) {
            System.out.println(
                    label
                            + ": refused: "
                            + refusal.getStatusCode().value()
                            + " "
                            + refusal.getReason());
        }
    }
}
