/*
 * Fetches a service URL and turns its JSON reply into a typed result. getEntity opens the stream
 * through NetworkManager and parses the whole COOPResponse envelope with the application's shared
 * Gson. It then consumes the stream and hands the envelope to checkForErrorsInResponseAndThrow. On
 * HasErrors, that check builds a Danish message and a detailed log through constructErrorMessage
 * and throws TallazoException. The public static URL strings are mutable and are not assigned in
 * this class.
 */
package dk.tallazo.coop.generic.core.webservice;

import android.content.Context;

import com.google.gson.Gson;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.core.InputStreamDescriptor;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.NetworkManager;
import dk.tallazo.coop.generic.core.rlz.TallazoException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.apache.http.client.ClientProtocolException;

public class COOPWebService {
	
	private static final String LOG_TAG = COOPWebService.class.getSimpleName();
	
	public static String DOWNLOAD_CAMPAIGN_LIST;
	public static String DOWNLOAD_RECIPES_MD5_LIST;
	
	public static String DOWNLOAD_FINDBUTIK_LIST;
	public static String DOWNLOAD_FINDOPENBUTIK_LIST;
	public static String DOWNLOAD_LOADBUTIK;

	
	
	/**
	 * Downloads url, parses the whole envelope with the shared Gson and returns only its Response
	 * payload. typeOfEntity must describe COOPResponse<E>, not E alone, because the result is read
	 * as COOPResponse<E>. A reply with HasErrors set ends in TallazoException instead of a return.
	 */
	public static <E> E getEntity(Context ctx, String url, Type typeOfEntity)
			throws TallazoException, ClientProtocolException, IOException {
		InputStreamDescriptor getResponseEntityInputStream = NetworkManager.getInputStreamFromUrl(url);
		LogWrapper.i(LOG_TAG, "fetching url: " + url);
		
		Gson gson = MyApplication.gson;
		
		LogWrapper.d(LOG_TAG, String.format("gson.fromJson: Begin Loading/Parsing of json stream, size = %d bytes", getResponseEntityInputStream.length));
		long t0 = System.currentTimeMillis();
		// The buffer holds 1024*256 chars, and with no charset given the reader decodes with the
		// platform default.
		BufferedReader br = new BufferedReader(new InputStreamReader(getResponseEntityInputStream.inputStream), 1024*256);
		// Mark the stream; readAheadLimit = 1024*256 is only the limit guaranteed for resetting to this position.
		br.mark(1024*256);
		
		COOPResponse<E> inst = gson.fromJson(br, typeOfEntity);
		
		// t1 is taken before the stream is consumed, so the benchmark covers only the Gson parse.
		long t1 = System.currentTimeMillis();
		// Runs before the error check, so it happens whether or not the reply carries errors.
		NetworkManager.safelyConsumeInputStream(getResponseEntityInputStream.inputStream);
		long timeSpan = (t1-t0);
		
		LogWrapper.d("BENCHMARK", String.format("gson.fromJson: finished in %d ms", timeSpan));
		
		checkForErrorsInResponseAndThrow(inst);
		
		return inst.response;
	}
	
	private static void checkForErrorsInResponseAndThrow(COOPResponse<?> inst) throws TallazoException {
		if (inst.hasErrors) {
			String msg = constructErrorMessage(inst.errors);
			throw new TallazoException(msg);
		}
	}

	/**
	 * Two errors with messages A and B give "Flere fejl:\nA\n\nB\n\n", and a single error gives
	 * "Fejl:\n" followed by its message and a blank line. The logged copy also lists id,
	 * ReturnCode and ReasonCode for each error.
	 */
	private static String constructErrorMessage(COOPError[] errors) {
		StringBuilder msgBuilder = new StringBuilder();
		StringBuilder logBuilder = new StringBuilder();
		if (errors.length > 1) {
			msgBuilder.append("Flere fejl:\n");
		} else {
			msgBuilder.append("Fejl:\n");
		}
		// Copies the heading into the log text before any message is added, so both texts start
		// alike.
		logBuilder.append(msgBuilder);
		for (COOPError err : errors) {
			msgBuilder.append(err.message);
			msgBuilder.append("\n");
			
			logBuilder.append("id:");
			logBuilder.append(err.id);
			logBuilder.append("\n");
			logBuilder.append("ReturnCode:");
			logBuilder.append(err.returnCode);
			logBuilder.append("\n");
			logBuilder.append("ReasonCode:");
			logBuilder.append(err.reasonCode);
			logBuilder.append("\n");
			logBuilder.append("Message:");
			logBuilder.append(err.message);
			logBuilder.append("\n");
			msgBuilder.append("\n");
			logBuilder.append("\n");
		}
		LogWrapper.e(LOG_TAG, logBuilder.toString());
		return msgBuilder.toString();
	}

}
