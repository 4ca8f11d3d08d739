/*
 * Stand-in for the browser's Java plug-in that hosts IdentityCardApplet: it hands the applet the
 * parameters given as name=value arguments (a bare name leaves that parameter out), puts it in a
 * window, calls init(), shows it and calls start(). showDocument prints the URL that it is given;
 * the other AppletContext members do nothing.
 * Run on the built classpath: java -cp <classpath> stubs/AppletHost.java name=value ...
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletHost {

	static {
		// The page's callbacks come as javascript: URLs, which a browser knows and the JDK does not
		URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {

			@Override
			protected URLConnection openConnection(URL url) {
				throw new UnsupportedOperationException(url.toString());
			}
		});
	}

	public static void main(String[] args) {
		start(args);
	}

	static IdentityCardApplet start(String... args) {
		Map<String, String> parameters = new HashMap<>();
		for (String arg : args) {
			String[] nameValue = arg.split("=", 2);
			parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : null);
		}
		IdentityCardApplet applet = new IdentityCardApplet();
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (host, method, arguments) -> {
					switch (method.getName()) {
					case "getParameter":
						return parameters.get(arguments[0]);
					case "getAppletContext":
						return host;
					case "isActive":
						return true;
					case "showDocument":
						System.out.println(arguments[0]);
						return null;
					// getDocumentBase and getCodeBase give null in this host, whereas the Java
					// plug-in gives the page's and the code's URLs.
					default:
						return null;
					}
				}));
		Frame frame = new Frame("IdentityCardApplet");
		frame.add(applet);
		applet.init();
		frame.setSize(400, 300);
		frame.setVisible(true);
		applet.start();
		return applet;
	}
}
