/*
 * Pins HTTPS trust to one bundled certificate. On start, a background task loads an X.509
 * certificate from the app assets into an empty in-memory key store and builds trust managers from
 * that store. It then opens the conversion URL with a socket factory from an SSLContext that uses
 * those trust managers. The response body is returned as one string, or null if any listed
 * exception occurs. CodeVerifier inherits this start-up fetch through super.onCreate.
 */
package in.opinionated.app.demotester;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.opinionated.app.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class SSLTesting extends AppCompatActivity {

	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.tester);
	        new CertifiedFetchTask().execute();
	}
	/**
	 * Holds no state; the result is the body string or null.
	 */
	public final class CertifiedFetchTask extends AsyncTask<Object,Object,Object>
	{
		protected Object doInBackground(Object[] params) {
			return loadCertificateAndFetch();
		}

		private String loadCertificateAndFetch()
				{
				try {
				// Load CAs from an InputStream
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				InputStream caInput = null;
				// A missing asset throws FileNotFoundException, caught below; the finally closes
				// the stream even when certificate parsing throws.
				caInput = new BufferedInputStream(getAssets().open("pri_o.crt"));
				
				Certificate ca=null;
				try {
				    ca = cf.generateCertificate(caInput);
				} finally {
				    caInput.close();
				}

				// Create a KeyStore containing our trusted CAs
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// Loading with a null stream creates an empty store, which must happen before
				// setCertificateEntry; the single alias "ca" makes this certificate the only trust
				// anchor.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);

				// Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);

				// Create an SSLContext that uses our TrustManager
				SSLContext context = SSLContext.getInstance("SSL");
				// Null key managers mean no client certificate is presented during the handshake.
				context.init(null, tmf.getTrustManagers(), new SecureRandom());

				// Tell the URLConnection to use a SocketFactory from our SSLContext
				URL url = new URL(getString(R.string.conversion_url));
				HttpsURLConnection urlConnection =  (HttpsURLConnection)url.openConnection();
				// The factory is set on this connection only, so other connections keep the
				// platform's default trust.
				urlConnection.setSSLSocketFactory(context.getSocketFactory());
				// Delegates to the default verifier, so host-name checking is unchanged and only
				// the trust anchors differ.
				HostnameVerifier hostnameVerifier = new HostnameVerifier(){
				public boolean verify(String hostname, SSLSession session){
				        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				        }
				};
				urlConnection.setHostnameVerifier(hostnameVerifier);
				BufferedReader br = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				String response="";
				// Lines are joined without separators, dropping newlines from the body.
				while ((line = br.readLine()) != null) {
					response = response + line;
				}
				br.close();
				urlConnection.disconnect();
				return response;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (CertificateException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (KeyStoreException e) {
					e.printStackTrace();
				}
				return null;

				}
	}
}
