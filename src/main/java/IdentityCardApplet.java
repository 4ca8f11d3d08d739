/*
 * Downloads a PDF named by an applet parameter, signs it with the certificates and signing
 * function of `PortugueseIdentityCard`, and posts the signed bytes back to a server as a multipart
 * upload. `start` resets the Swing widgets to a "processing" state and calls `initBusinessThread`,
 * whose worker thread runs download, sign and upload in that order, each step consuming the
 * previous step's output. The worker writes status text and widget visibility directly, and ends
 * by showing either the success or the failure image and button. In debug mode, set once in
 * `init`, the downloaded and signed files are also written under the user's home folder. The OK
 * buttons and the first `paint` call hand control back to the page by opening `javascript:` URLs
 * through the applet context.
 */
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class IdentityCardApplet extends Applet {

	private static final long serialVersionUID = 7182114957873034401L;

	private JLabel imageProcessingLabel;
	private JLabel imageSuccessLabel;
	private JLabel imageWarningLabel;
	/**
	 * Status text shown to the user; the worker thread and each processing step overwrite it, and
	 * on failure it carries the mapped error message.
	 */
	private JTextPane processingLabel;

	/**
	 * Kept so that a repeated `start` does not launch a second signing run while the first one is
	 * still alive.
	 */
	private Thread businessThread;

	private JButton buttonSuccessOK;
	private JButton buttonFailureOK;

	/**
	 * Fixed when the applet is constructed, so the debug files and the upload file name of one
	 * instance share a prefix, e.g. `document-<millis>-signed.pdf`.
	 */
	private final String debugFileName = "document-" + System.currentTimeMillis() + "-";
	private boolean debugMode = false;
	private boolean afterLoadCalled = false;
	/**
	 * Only set when debug mode is on; it stays null otherwise, and the debug writes are guarded by
	 * `debugMode` for that reason.
	 */
	private File userHomePath = null;

	/**
	 * Fetches the whole document into memory. A null or empty `downloadURL` throws with the
	 * Portuguese message that the worker later shows as the reason.
	 */
	private ByteArrayOutputStream downloadPDFDocument() throws Exception {
		String downloadURL = getParameter("downloadURL");

		processingLabel.setText("A processar o documento ...");

		System.out.println("Download URL: " + downloadURL);
		System.out.print("Downloading PDF document... ");

		if (downloadURL == null || "".equals(downloadURL)) {
			System.out.println("The parameter 'downloadURL' must contain a correct URL");
			throw new Exception("Problemas a descarregar o documento!");
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		URL url = new URL(downloadURL);
		URLConnection con = url.openConnection();

		// try-with-resources closes the connection stream even when the copy fails partway.
		try (InputStream inputStream = con.getInputStream()) {
			IOUtils.copy(inputStream, result);
		}

		if (debugMode) {
			FileOutputStream fileOutputStream = new FileOutputStream(
					userHomePath + "/" + debugFileName + "downloaded.pdf");
			fileOutputStream.write(result.toByteArray());
			fileOutputStream.close();
		}

		System.out.println("DONE");
		return result;
	}

	@Override
	public void init() {

		int spaceInBetween = 20;
		// Layout
		BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);

		// Images
		ImageIcon processImg = new ImageIcon(getClass().getResource("processing.gif"));
		ImageIcon warningImg = new ImageIcon(getClass().getResource("warning.png"));
		ImageIcon successImg = new ImageIcon(getClass().getResource("success.png"));

		// Text
		processingLabel = new JTextPane();
		// Centers the pane's paragraph attributes before any text is set; the document is still
		// empty here.
		StyledDocument doc = processingLabel.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		doc.setParagraphAttributes(0, doc.getLength(), center, false);
		processingLabel.setEditable(false);

		// Processing image
		imageProcessingLabel = new JLabel(processImg);
		imageProcessingLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		imageProcessingLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		imageProcessingLabel.setVisible(false);

		// Warning image
		imageWarningLabel = new JLabel(warningImg);
		imageWarningLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		imageWarningLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		imageWarningLabel.setVisible(false);

		// Success image
		imageSuccessLabel = new JLabel(successImg);
		imageSuccessLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		imageSuccessLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		imageSuccessLabel.setVisible(false);

		// OK Buttons
		buttonSuccessOK = new JButton("OK");
		buttonSuccessOK.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonSuccessOK.setAlignmentY(Component.CENTER_ALIGNMENT);
		// Calls the page function named by `succesCallBackFunc`, so `done` becomes
		// `javascript:done();`. If the parameter is absent or empty, or the URL is malformed, the
		// JVM exits instead.
		buttonSuccessOK.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String succesCallBackFunc = getParameter("succesCallBackFunc");
				if (succesCallBackFunc != null && !"".equals(succesCallBackFunc)) {
					try {
						getAppletContext().showDocument(new URL("javascript:" + succesCallBackFunc + "();"));
					} catch (MalformedURLException e1) {
						System.exit(0);
					}
				} else {
					System.exit(0);
				}
			}
		});

		// Same as the success button, but uses the `failureCallBackFunc` parameter.
		buttonFailureOK = new JButton("OK");
		buttonFailureOK.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonFailureOK.setAlignmentY(Component.CENTER_ALIGNMENT);
		buttonFailureOK.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String failureCallBackFunc = getParameter("failureCallBackFunc");

				if (failureCallBackFunc != null && !"".equals(failureCallBackFunc)) {
					try {
						getAppletContext().showDocument(new URL("javascript:" + failureCallBackFunc + "();"));
					} catch (MalformedURLException e1) {
						System.exit(0);
					}
				} else {
					System.exit(0);
				}
			}
		});

		// Case-insensitive, so `DEBUG` or `Debug` also enable the file dumps.
		this.debugMode = "debug".equalsIgnoreCase(getParameter("logLevel"));

		if (this.debugMode) {
			// A single folder directly under the user home is created when it is missing.
			this.userHomePath = new File(System.getProperty("user.home") + "/IdentityCardApplet");
			if (!this.userHomePath.exists()) {
				this.userHomePath.mkdir();
			}
		}

		// Layout configs
		setLayout(layout);
		// Add components
		add(Box.createRigidArea(new Dimension(0, spaceInBetween)));
		// All three images share this slot; at most one is made visible at a time, by `start` or
		// at the end of the worker.
		add(imageProcessingLabel);
		add(imageWarningLabel);
		add(imageSuccessLabel);
		add(Box.createRigidArea(new Dimension(0, spaceInBetween)));

		add(processingLabel);
		add(Box.createRigidArea(new Dimension(0, spaceInBetween)));
		add(buttonSuccessOK);
		add(buttonFailureOK);
		add(Box.createRigidArea(new Dimension(0, spaceInBetween)));
		super.init();
	}

	/**
	 * A new thread is created only when none exists or the previous one has finished, so a live
	 * run is never replaced.
	 */
	private void initBusinessThread() {
		if (this.businessThread == null || !this.businessThread.isAlive()) {
			this.businessThread = new Thread() {
				public void run() {

					boolean success = false;

					try {
						// The order is required: signing needs the downloaded bytes, and uploading
						// needs the signed bytes. Any exception skips the later steps.
						ByteArrayOutputStream downloadedDocument = downloadPDFDocument();
						ByteArrayOutputStream signedDocument = signPDF(downloadedDocument);
						uploadPDFDocument(signedDocument.toByteArray());

						System.out.println("Identity Card Applet finish signing the document!");
						success = true;
						processingLabel.setText("Processo de assinatura concluido!");
					} catch (Exception e) {
						success = false;

						String errorMessage = "Processo de assinatura não foi concluido!\n";

						// Shows the exception text as the reason only when it is meaningful. A
						// null message, the literal `null`, or the bare NPE class name falls back
						// to a hint to update Java and the card software.
						if (e.getLocalizedMessage() != null && !"null".equalsIgnoreCase(e.getLocalizedMessage())
								&& !"java.lang.NullPointerException".equalsIgnoreCase(e.getLocalizedMessage())) {
							errorMessage += "Razão: \"" + e.getLocalizedMessage() + "\"";
						} else {
							errorMessage += "\nPor favor verifique se tem instaladas as ultimas versões do: Java e Software Cartão de Cidadão";
						}

						processingLabel.setText(errorMessage);
						System.out.println("\nIdentity Card Applet error:");
						e.printStackTrace();
					}

					imageProcessingLabel.setVisible(false);

					// After a run, `success` picks exactly one pair: success image plus success
					// button, or warning image plus failure button.
					buttonSuccessOK.setVisible(success);
					imageSuccessLabel.setVisible(success);
					imageWarningLabel.setVisible(!success);
					buttonFailureOK.setVisible(!success);
				}
			};
		}

		// A freshly created thread is not alive yet, so this starts it. An existing live thread is
		// left running.
		if (!this.businessThread.isAlive()) {
			this.businessThread.start();
		}
	}

	public void paint(Graphics g) {
		super.paint(g);

		// After load applet
		String afterLoadFunc = getParameter("afterLoadFunc");
		// The flag is set before the call, so the after-load callback fires at most once, even if
		// the URL is malformed or paint runs again.
		if (!afterLoadCalled && afterLoadFunc != null && !"".equals(afterLoadFunc)) {
			afterLoadCalled = true;
			try {
				getAppletContext().showDocument(new URL("javascript:" + afterLoadFunc + "();"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Signs the given PDF document with the certificates of the identity card.
	 *
	 * @param document the PDF document to sign
	 * @return the signed PDF document
	 * @throws Exception if the document or the card cannot be used
	 */
	private ByteArrayOutputStream signPDF(ByteArrayOutputStream document) throws Exception {

		// Receives the stamped output. Card errors are caught below and translated from their
		// cause chain into user messages.
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		try {
			PortugueseIdentityCard card = PortugueseIdentityCard.getInstance();

			System.out.print("Load PDF document... ");
			PdfReader pdfReader = new PdfReader(document.toByteArray());
			// In iText, `'\0'` keeps the PDF version of the source file.
			PdfStamper stp = PdfStamper.createSignature(pdfReader, result, '\0');

			System.out.println("DONE");
			System.out.print("Create signature... ");
			PdfSignatureAppearance sap = stp.getSignatureAppearance();

			Certificate[] certificates = card.getCertificates();

			// No private key is given. Only the card's certificates go in, because the signature
			// bytes come from the card afterwards.
			sap.setCrypto(null, certificates, null, PdfSignatureAppearance.SELF_SIGNED);
			sap.setExternalDigest(new byte[128], null, "RSA");
			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			// `preClose` fixes the document layout and reserves the signature area.
			// `createPDFSignature` must come after it and before `close`.
			sap.preClose();

			this.processingLabel.setText("A assinar o documento ...");
			byte[] signatureBytes = card.createPDFSignature(sap);

			System.out.println("DONE");
			System.out.print("Siging document... ");
			// Feeds the card's raw signature into the PKCS7 signer and writes its encoded PKCS#1
			// form, as hex, into the reserved `/Contents` entry.
			PdfPKCS7 sig = sap.getSigStandard().getSigner();
			sig.setExternalDigest(signatureBytes, null, "RSA");

			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.CONTENTS, new PdfString(sig.getEncodedPKCS1()).setHexWriting(true));

			// Fills the reserved area; only after this does `result` hold the complete signed PDF.
			sap.close(dic);

			if (debugMode) {
				FileOutputStream fileOutputStream = new FileOutputStream(
						userHomePath + "/" + debugFileName + "signed.pdf");
				fileOutputStream.write(result.toByteArray());
				fileOutputStream.close();
			}

			System.out.println("DONE");
		} catch (PortugueseIdentityCardException e) {
			e.printStackTrace();
			if (e.getCause() != null && ("Could not find the Slot Id".equals(e.getCause().getMessage()))) {
				throw new Exception("Não foi possivel encontrar o cartão no leitor!");
			} else if (e.getCause() != null && e.getCause().getCause() != null
					&& ("CKR_DEVICE_ERROR".equals(e.getCause().getCause().getMessage()))) {
				throw new Exception("O leitor do cartão do cidadão não foi encontrado!");
			} else if (e.getCause() != null && e.getCause().getCause() != null
					&& e.getCause().getCause() instanceof IOException) {
				throw new Exception("Não foi encontrada a Aplicação do Cartão de Cidadão! "
						+ "Por favor instale e volte a executar o processo.");
			} else if (e.getCause() != null && ("CKR_FUNCTION_CANCELED".equals(e.getCause().getMessage()))) {
				throw new Exception("O processo de assinatura foi cancelado!");
			} else {
				throw e;
			}
		} catch (IOException e) {
			// Only the missing-header case is reworded, as "not a valid PDF"; other I/O errors
			// propagate as they are.
			if (e.getMessage().equals("PDF header signature not found.")) {
				throw new Exception("O documento descarregado não é um ficheiro PDF válido.", e);
			}
			throw e;
		}
		return result;
	}

	@Override
	public void start() {
		// Each start resets the widgets to the processing state before possibly launching the
		// worker.
		super.start();
		System.out.println("Welcome to the Identity Card Applet...");

		this.imageProcessingLabel.setVisible(true);
		this.imageWarningLabel.setVisible(false);
		this.imageSuccessLabel.setVisible(false);
		this.processingLabel.setVisible(true);
		this.buttonSuccessOK.setVisible(false);
		this.buttonFailureOK.setVisible(false);

		initBusinessThread();
	}

	/**
	 * @param document
	 * @throws IOException
	 */
	private void uploadPDFDocument(byte[] document) throws IOException {

		this.processingLabel.setText("A finalizar o documento ...");

		// Sent as the `JSESSIONID` cookie so the upload joins the page's server session.
		String sessionId = getParameter("sessionId");

		String uploadURL = getParameter("uploadURL");
		String documentParam = getParameter("formDocumentParam");
		String extraParams = getParameter("extraParams");

		System.out.println("Upload URL: " + uploadURL);
		System.out.println("Upload Document Param: " + documentParam);
		System.out.println("Upload Extra Params: " + extraParams);
		System.out.println("Starting document upload... ");

		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {

			HttpPost httppost = new HttpPost(uploadURL);
			MultipartEntityBuilder meb = MultipartEntityBuilder.create();
			// The file part is named by `formDocumentParam`, with file name
			// `<debugFileName>signed.pdf`.
			meb.addBinaryBody(documentParam, document, ContentType.APPLICATION_OCTET_STREAM, debugFileName + "signed.pdf");

			// Parsed as `a=1&b`, which gives text parts `a` with value `1` and `b` with an empty
			// value. Values are not URL-decoded. For `k=x=y`, only `x` is kept.
			String[] params = extraParams != null ? extraParams.split("&") : new String[0];
			for (String param : params) {
				String[] nameValue = param.split("=");
				String paramName = nameValue[0];
				String paramValue = "";
				if (nameValue.length > 1) {
					paramValue = nameValue[1];
				}
				meb.addTextBody(paramName, paramValue);
			}

			HttpEntity reqEntity = meb.build();
			httppost.setEntity(reqEntity);
			httppost.setHeader("Cookie", "JSESSIONID=" + sessionId);

			System.out.println("executing request " + httppost.getRequestLine());
			CloseableHttpResponse response = httpclient.execute(httppost);
			try {
				System.out.println("Response:" + response.getStatusLine());
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					System.out.println("Response content length: " + resEntity.getContentLength());
				}
				// The response body is drained before the status check. Any status of 400 or above
				// throws, and the worker shows that as the failure reason.
				EntityUtils.consume(resEntity);
				if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
					throw new IOException("Problemas a enviar o documento!");
				}
			} finally {
				// The response is closed here and the client in the outer `finally`, whether the
				// request succeeds or throws.
				response.close();
			}

		} finally {
			httpclient.close();
		}
		System.out.println("DONE ");
	}
}
