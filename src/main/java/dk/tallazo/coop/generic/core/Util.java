package dk.tallazo.coop.generic.core;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class Util {
    public static final String TAG = Util.class.getSimpleName();

	/**
	 * Converts the String to title case: every letter that does not follow another letter
	 * is converted to upper case and all others to lower case.
	 * 
	 * @param input
	 *            the String to convert to title case.
	 * @return the title case version of the supplied String.
	 */
	public static String fixCaseStartFromUpperOthersLower(String input) {
	    StringBuffer titleCase = new StringBuffer( input.length() );
	    String lowercase = input.toLowerCase();
	    // Starting from a non-letter makes the first character upper case. For example, "hELLO
	    // o'neil 3d" becomes "Hello O'Neil 3D".
	    Character previousChar = ' ';
	    
	    for ( int i = 0; i < lowercase.length(); i++ ) {
	        Character currentChar = lowercase.charAt(i);
	        
	        if (!Character.isLetter(previousChar)) {
	            String substring = lowercase.substring(i,i + 1).toUpperCase();
	            titleCase.append(substring);
	        } else {
	        	titleCase.append(currentChar);
	        }
	        previousChar = currentChar;
	    }

	    
	    
	    return titleCase.toString();
	}

	
	/**
	 * Returns the deepest cause in the chain, e.g. A caused by B caused by C gives C. It returns
	 * null, not e, when e has no cause.
	 */
	public static Throwable getProtoException(final Throwable e) {
		final Throwable rootCause;
		
		if (e.getCause() != null) {
			Throwable protoException = getProtoException(e.getCause());
			rootCause = protoException != null?protoException:e.getCause();
		} else {
			rootCause = null;
		}

		return rootCause;
	}
	

	/**
	 * The check includes fieldType itself and follows only superclasses, never interfaces. A null
	 * fieldType gives false.
	 */
	public static boolean checkIfClassHasSuperclassAbove(
			final Class<?> fieldType, final Class<?> superclassToFind) {
		boolean ret = false;

		for (Class<?> runUp = fieldType;
				runUp != null;
				runUp = runUp.getSuperclass()) {
			if (superclassToFind.equals(runUp)) {
				ret = true;
				break;
			}
		}

		return ret;
	}
	
	public static String convertStreamToString(InputStream is) throws IOException {

		// The stream is always read as UTF-8 and is closed here, even when reading fails; a null
		// stream gives "".
		String ret = "";
		   /*
		    * To convert the InputStream to String we use the
		    * Reader.read(char[] buffer) method. We iterate until the
		    * Reader return -1 which means there's no more data to
		    * read. We use a StringBuilder to produce the string.
		    */
		   if (is != null) {
		      StringBuilder writer = new StringBuilder();

		      char[] buffer = new char[1024];
		      try {
		            Reader reader = new BufferedReader(
		                    new InputStreamReader(is, "UTF-8"));
		            int n;
		            while ((n = reader.read(buffer)) != -1) {
		               writer.append(buffer, 0, n);
		            }
		      } finally {
		    	  is.close();
		      }
		      
		      ret = writer.toString();
		   }

		return ret;
	}
	
	
	public static void showErrorDialog(final Activity activity, String msg) {
	}


	/**
	 * Creates a string representation of the {@link List} using provided separator
	 */
	public static <T> String  printList(List<T> strList, String delimiter) {
		StringBuilder listString = new StringBuilder();
		
		for (int i = 0; i < strList.size(); i++) {
			T t = strList.get(i);
			listString.append(t);
			if (i < strList.size() - 1) {
				listString.append(delimiter);
			}
		}
		return listString.toString();
	}

	
	public static String convertStreamToString(BufferedReader br) throws IOException {

		// The reader is closed here, even when reading fails; a null reader gives "".
		String ret = "";
		   /*
		    * To convert the reader content to String we use the
		    * Reader.read(char[] buffer) method. We iterate until the
		    * Reader return -1 which means there's no more data to
		    * read. We use a StringBuilder to produce the string.
		    */
		   if (br != null) {
		      StringBuilder writer = new StringBuilder();

		      char[] buffer = new char[1024];
		      try {
		            int n;
		            while ((n = br.read(buffer)) != -1) {
		               writer.append(buffer, 0, n);
		            }
		      } finally {
		    	  br.close();
		      }
		      
		      ret = writer.toString();
		   }

		return ret;
	}
}
