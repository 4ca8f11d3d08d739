/*
 * Drives IdentityCardApplet end to end through AppletHost and WebApplication, with the SoftHSM
 * PKCS#11 library standing in for the card's middleware. Each test checks the text the applet
 * shows, what is printed, and the files it leaves behind. Standard output is redirected once for
 * the whole class into one buffer, and run clears that buffer before each start, so assertions see
 * only the latest run and its callbacks. run waits for the applet's businessThread to finish, so
 * the label is final when it is read. Button clicks then print javascript: URLs through the host's
 * showDocument, and private applet fields are read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextPane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs IdentityCardApplet as its host does, against the web application and the card stand-ins of stubs/
 *
 */
public class IdentityCardAppletTest
{
	/**
	 * Shared by all tests because System.setOut happens only once, in catchWhatIsPrinted.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void catchWhatIsPrinted() {
		System.setOut(new PrintStream(printed, true));
	}

	@Before
	public void useTheCardStandIn() {
		// Set before every test because the failure test ends by pointing this property at a
		// missing library.
		System.setProperty("pteid.library", "/usr/lib/softhsm/libsofthsm2.so");
	}

	@Test
	public void signsTheDocumentUploadsItAndCallsThePageBack() throws Exception {
		// The applet's debug copies go under user.home, so they land in the temporary folder
		// checked below.
		System.setProperty("user.home", folder.getRoot().getPath());
		IdentityCardApplet applet = run("stubs/document.pdf", "logLevel=debug");
		assertEquals("Processo de assinatura concluido!", this.<JTextPane> field(applet, "processingLabel").getText());
		String output = printed.toString("UTF-8");
		// Expects the sessionId to arrive as a cookie, extraParams to be split at & into separate
		// fields, and the file part to be saved.
		assertTrue(output, output.contains("Cookie: JSESSIONID=s1\n") && output.contains("\naction=sign\n")
				&& output.contains("\nid=7\n") && output.contains("\ndocument: saved as "));

		// WebApplication saves the upload under the file name the applet sends, and the test picks
		// the name ending in -signed.pdf.
		File uploaded = folder.getRoot().listFiles((dir, name) -> name.endsWith("-signed.pdf"))[0];
		PdfReader reader = new PdfReader(uploaded.getPath());
		AcroFields fields = reader.getAcroFields();
		String name = (String) fields.getSignatureNames().get(0);
		PdfPKCS7 signature = fields.verifySignature(name);
		assertTrue(signature.verify());
		assertTrue(fields.signatureCoversWholeDocument(name));
		assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, reader.getCertificationLevel());
		// Opening the key store directly reads standard input again, so the same input line that
		// run supplies is given once more.
		System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
		assertEquals(PortugueseIdentityCard.getInstance().getCertificates()[0], signature.getSigningCertificate());

		Path debugCopies = folder.getRoot().toPath().resolve("IdentityCardApplet");
		// For example, an upload named X-signed.pdf gives the prefix X-, so the debug copies
		// expected are X-downloaded.pdf and X-signed.pdf.
		String prefix = uploaded.getName().replace("signed.pdf", "");
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/document.pdf")), Files.readAllBytes(debugCopies.resolve(prefix + "downloaded.pdf")));
		assertArrayEquals(Files.readAllBytes(uploaded.toPath()), Files.readAllBytes(debugCopies.resolve(prefix + "signed.pdf")));

		this.<JButton> field(applet, "buttonSuccessOK").doClick();
		assertTrue(printed.toString().contains("javascript:done();"));
		// The loaded callback can arrive after done, so this polls up to 50 times at 100 ms, about
		// five seconds.
		for (int i = 0; i < 50 && !printed.toString().contains("javascript:loaded();"); i++) {
			Thread.sleep(100);
		}
		assertTrue(printed.toString().contains("javascript:loaded();"));

		// A bare name drops extraParams entirely, because AppletHost maps it to null, and signing
		// must still complete.
		applet = run("stubs/document.pdf", "extraParams");
		assertEquals("Processo de assinatura concluido!", this.<JTextPane> field(applet, "processingLabel").getText());
	}

	@Test
	public void showsWhyTheSigningFailedAndCallsThePageBack() throws Exception {
		// An empty downloadURL breaks the download, and pom.xml is served as a document that is
		// not a PDF.
		assertFailure("Problemas a descarregar o documento!", "stubs/document.pdf", "downloadURL=");
		assertFailure("O documento descarregado não é um ficheiro PDF válido.", "pom.xml");
		// Port 0 picks a free port, and since no context is registered, the upload is refused.
		HttpServer withoutUpload = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		withoutUpload.start();
		assertFailure("Problemas a enviar o documento!", "stubs/document.pdf",
				"uploadURL=http://127.0.0.1:" + withoutUpload.getAddress().getPort() + "/upload");
		withoutUpload.stop(0);
		System.setProperty("pteid.library", "/nonexistent/libpteidpkcs11.so");
		assertFailure("Não foi encontrada a Aplicação do Cartão de Cidadão! Por favor instale e volte a executar o processo.",
				"stubs/document.pdf");
	}

	private void assertFailure(String reason, String document, String... parameters) throws Exception {
		IdentityCardApplet applet = run(document, parameters);
		assertEquals("Processo de assinatura não foi concluido!\nRazão: \"" + reason + "\"",
				this.<JTextPane> field(applet, "processingLabel").getText());
		this.<JButton> field(applet, "buttonFailureOK").doClick();
		assertTrue(printed.toString().contains("javascript:failed();"));
	}

	/**
	 * Starts the applet in the host stand-in against the web application stand-in, which hands out the
	 * given document, and waits until the signing process ends
	 */
	private IdentityCardApplet run(String document, String... parameters) throws Exception {
		HttpServer server = WebApplication.serve(0, Path.of(document), folder.getRoot().toPath());
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		List<String> arguments = new ArrayList<>(List.of("downloadURL=" + site + "/document.pdf", "uploadURL=" + site + "/upload",
				"formDocumentParam=document", "extraParams=action=sign&id=7", "sessionId=s1", "succesCallBackFunc=done",
				"failureCallBackFunc=failed", "afterLoadFunc=loaded"));
		arguments.addAll(List.of(parameters));
		printed.reset();
		System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
		IdentityCardApplet applet = AppletHost.start(arguments.toArray(new String[0]));
		// Waiting on this thread makes the label and printed output final before the server stops.
		this.<Thread> field(applet, "businessThread").join();
		server.stop(0);
		return applet;
	}

	@SuppressWarnings("unchecked")
	private <T> T field(IdentityCardApplet applet, String name) throws ReflectiveOperationException {
		Field field = IdentityCardApplet.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(applet);
	}
}
