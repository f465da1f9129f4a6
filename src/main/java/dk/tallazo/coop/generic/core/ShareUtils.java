/*
 * Builds share content for shopping lists and recipes and sends it through an email intent or a
 * Facebook dialog, reporting failures in toasts. Recipe paths load the recipe by id from the
 * ORMLite DAO and deep refresh it before reading its collections. Each Facebook path first
 * authorizes with publish_stream. The own-wall path then calls doPost with no target, while the
 * friends path fetches the friend list in a background task and opens a selection dialog with that
 * list and the recipe id. RECIPE_URL is shared state and must hold a format pattern before any
 * recipe link is built.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.JsonParseException;
import com.j256.ormlite.dao.ForeignCollection;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.entities.facebook.FbFriends;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.DelOpskriftToOpskriftMap;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;
import dk.tallazo.coop.generic.db.dao.OpskriftIntegerDao;
import dk.tallazo.coop.generic.ui.controls.IrmaDialogsSuite;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.SQLException;

import org.apache.http.client.ClientProtocolException;

public class ShareUtils {
	private static final String LOG_TAG = ShareUtils.class.getSimpleName();

	/**
	 * Character limit for a description built from the preparation text; text given in the recipe
	 * itself is never cut.
	 */
	protected static final int MAXIMUM_FACEBOOK_DESCRIPTION_TEXT = 300;
	/**
	 * A format pattern that takes the recipe id as its only argument; for example, a pattern
	 * ending in %d gives a link ending in 42 for id 42. If it is null, String.format throws
	 * NullPointerException.
	 */
	public static  String RECIPE_URL;

	/**
	 * Html.fromHtml turns the HTML body into a Spanned, so the receiving app gets styled text
	 * under the text/html type. If no app takes ACTION_SEND, the exception message is shown as a
	 * toast.
	 */
	public static void shareShoppingListByEmail(Activity host,
			ShoppingListItem obj) {
		Intent email = new Intent(Intent.ACTION_SEND);
		String subject = host.getString(R.string.shopping_list_with_name, obj.name);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		String s = makeEmailContentForShoppingList(host, obj);
		Spanned emailTextSpan = Html.fromHtml(s);
		email.putExtra(Intent.EXTRA_TEXT, emailTextSpan);
		email.setType("text/html");

		try {
			host.startActivity(email);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(host, e.getLocalizedMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Fills the %title% and %list_contents% placeholders by plain string replacement. Names go in
	 * unescaped, so any markup in them stays markup.
	 */
	private static String makeEmailContentForShoppingList(Activity host,
			ShoppingListItem obj) {
		String email_header = host.getString(R.string.email_header);
		String emailTemplate = "<html><body bgcolor=3D\"#FFFFFF\">"
				+ "<div>"
				+ "<i>Denne indk&oslash;bsliste er sendt via " + email_header
				+ "<h3>%title%</h3>"
				+ "<h4>Ingredienser</h4>"

				+ "<ul>%list_contents%</ul>"
				+ "</div>"
				+ "<div></div>" + "</body></html>";

		int ingredientsListSize = obj.ingredients.size();
		// Capacity is a guess of 20 characters per item; the builder grows past it if needed.
		StringBuilder listContentsBuffer = new StringBuilder(
				ingredientsListSize * 20);
		for (ShoppingListIngredient ingr : obj.ingredients) {

			// Items whose state is true are underlined and the others are listed plain. A line
			// break follows each item.
			String str = String.format("%s%s%s", ingr.state?"<u>":"", ingr.name, ingr.state?"</u>":"");
			listContentsBuffer.append("<li>%list_item%</li><br>".replace(
					"%list_item%", str));
		}
		return emailTemplate.replace("%title%", obj.name).replace(
				"%list_contents%", listContentsBuffer.toString());
	}

	/**
	 * Loads the recipe and deep refreshes it so the foreign collections are filled before the body
	 * and attachment are built. An SQLException ends the share with a stack trace and a toast.
	 */
	public static void shareRecipeByEmail(Activity host, int opskrift_id) {
		Opskrift opskrift;

		try {
			OpskriftIntegerDao opsDao = (OpskriftIntegerDao) MyApplication
					.getInstance().getDatabaseHelper().getDao(Opskrift.class);
			opskrift = opsDao.queryForId(opskrift_id);
			Opskrift.deepRefresh(opskrift);

			Intent email = new Intent(Intent.ACTION_SEND);
			String subject = host.getString(R.string.recipe_with_name,
					opskrift.navn);
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			String s = makeEmailContentForRecipe(host, opskrift);
			Spanned emailTextSpan = Html.fromHtml(s);
			email.setType("text/html");
			email.putExtra(Intent.EXTRA_TEXT, emailTextSpan);
            
            // Lets the receiving app read the attached stream URI.
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // The attachment is the cached file of the recipe's large image, given as a file URI.
            Uri uri = prepareImageAttachment(host, opskrift);
			email.putExtra(Intent.EXTRA_STREAM, uri);
			try 
			{
				host.startActivity(email);
			} 
			catch (ActivityNotFoundException e) 
			{
				Toast.makeText(host, e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
			Toast.makeText(host, e1.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Looks up the large image URL and asks IrmaCache for its file, passing null for the other
	 * three arguments, then wraps the file in a file URI.
	 */
	private static Uri prepareImageAttachment(Activity host, Opskrift opskrift)
	{
		IrmaCache cache = IrmaCache.getInstance();
		String fileName = Opskrift.findBilledOfType(opskrift.billeder, Billed.TYPE_LARGE_IMAGE);
		File cachedFile = cache.getFile(URI.create(fileName), null, null, null);
		Uri uri = Uri.fromFile(cachedFile);
		
		return uri;
	}

	/**
	 * Joins the header, web link, name, text, ingredients and preparation into one HTML string.
	 * The recipe fields go in unescaped, so their own markup survives Html.fromHtml.
	 */
	private static String makeEmailContentForRecipe(Activity host, Opskrift obj) {
		String url = buildRecipeExternalUrl(host,obj);
		String ingredients = Opskrift.makeIngredientsString(obj.delOpskrifterToOpskrifterMap);
		String tilberedning = Opskrift.getTilberedningString(obj.delOpskrifterToOpskrifterMap);
		String email_header = host.getString(R.string.email_header);
		String emailTemplate = "<html><body bgcolor=3D\"#FFFFFF\">" + "<div>"

		+ "<i>Denne opskrift er sendt via " + email_header + "</i><br><br>"

		+ "Se hele opskriften <a href=\"" + url + "\">her</a><br>"

		+ obj.navn + "<br><br>"

		+ obj.tekst + "<br><br>"

		+ ingredients + "</div><br>" + "<div>" + "Tilberedning:<br>"
				+ tilberedning + "</div>"

				+ "</body></html>";

		return emailTemplate;
	}

	/**
	 * After authorization the recipe goes to the user's own wall through doPost with a null fb_id.
	 * A cancelled login does nothing, and errors become toasts.
	 */
	public static void shareRecipeToMyWallOnFacebook(final Activity host,
			final int opskrift_id) {
		final Facebook facebook = MyApplication.getInstance().getFacebook();

		facebook.authorize(host, new String[] { "publish_stream" },
				Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
					public void onCancel() {
					}

					public void onComplete(Bundle values) {
						doPost(host, facebook, opskrift_id, null);
					}

					public void onError(DialogError e) {
						Toast.makeText(host,
								"Facebook fejl: " + e.getLocalizedMessage(),
								Toast.LENGTH_SHORT).show();
					}

					public void onFacebookError(FacebookError error) {
						Toast.makeText(host,
								"Facebook fejl: " + error.getLocalizedMessage(),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	public static String buildRecipeExternalUrl(Activity host, Opskrift obj)
	{
		String url = String.format(RECIPE_URL, obj.id);
		return url;
	}
	
	/**
	 * With a null fb_id the post goes to the user's own wall; otherwise fb_id is sent as
	 * target_id. Any exception, including a failed lookup, is logged and shown in a toast.
	 */
	public static void doPost(final Activity host, final Facebook facebook,
			final int opskrift_id, final String fb_id) {
		Opskrift opskrift;
		Bundle params = new Bundle();

		try {
			OpskriftIntegerDao opsDao = (OpskriftIntegerDao) MyApplication
					.getInstance().getDatabaseHelper().getDao(Opskrift.class);
			opskrift = opsDao.queryForId(opskrift_id);
			Opskrift.deepRefresh(opskrift);

			if (fb_id != null)
				params.putString("target_id", fb_id);
			params.putString("link", buildRecipeExternalUrl(host, opskrift));
			// The picture is the recipe's large image URL, the same image the email attaches from
			// the cache.
			params.putString("picture", Opskrift.findBilledOfType(opskrift.billeder, Billed.TYPE_LARGE_IMAGE));

			params.putString("name", opskrift.navn);

			String description = makeRecipeDescriptionForFacebook(opskrift.tekst, opskrift.delOpskrifterToOpskrifterMap);
			params.putString("description", description);

			facebook.dialog(host, "stream.publish", params,
					new Facebook.DialogListener() {

						public void onFacebookError(FacebookError error) {
							Toast.makeText(
									host,
									"Facebook fejl: "
											+ error.getLocalizedMessage(),
									Toast.LENGTH_SHORT).show();
						}

						public void onError(DialogError e) {
							Toast.makeText(host,
									"Facebook fejl: "
											+ e.getLocalizedMessage(),
									Toast.LENGTH_SHORT).show();
						}

						// A success toast appears only when the result carries a post_id; other
						// completions stay silent.
						public void onComplete(Bundle values) {
							if (values != null && values.containsKey("post_id")) {
								String facebookSuccess = host
										.getString(R.string.facebook_success);
								Toast.makeText(host, facebookSuccess,
										Toast.LENGTH_SHORT).show();
							}
						}

						public void onCancel() {
						}
					});

		} catch (Exception e1) {
			Log.e(LOG_TAG, "", e1);
			Toast.makeText(host, "Facebook fejl: " + e1.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Picks the description in three cases. When the app name resource reads "Kvickly", a fixed
	 * resource text is used. Otherwise non-empty recipe text is used whole, whatever its length,
	 * and only empty text falls back to the preparation text, shortened to the limit.
	 */
	private static String makeRecipeDescriptionForFacebook(String text,
			ForeignCollection<DelOpskriftToOpskriftMap> foreignCollection) {
		String result = text;

		if (MyApplication.getContext().getString(R.string.app_name)
				.equals("Kvickly")) {
			result = MyApplication.getContext().getString(
					R.string.facebook_recipe_default_description);
		}else if (TextUtils.isEmpty(text)) {
			String tilberedning = Opskrift.getTilberedningString(foreignCollection);
			
			LogWrapper.d(LOG_TAG, "tilberedning.length: " + tilberedning.length());
			
			// The length check uses the markup but the cut uses plain text. For example, 350
			// characters of markup that reduce to 280 plain characters give all 280, with no "...".
			if (tilberedning.length() > MAXIMUM_FACEBOOK_DESCRIPTION_TEXT) {
				// the text without markup may be shorter than the limit
				String plainText = Html.fromHtml(tilberedning).toString();
				// Bounding end by the plain length keeps substring in range. For 500 plain
				// characters the result is the first 300, trimmed, plus "...".
				int end = Math.min(MAXIMUM_FACEBOOK_DESCRIPTION_TEXT, plainText.length());
				result = plainText.substring(0, end).trim();
				if (end < plainText.length())
					result += "...";
			} else {
				// Short preparation text is passed on with its markup intact.
				result = tilberedning;
			}
		}
		return result;
	}

	/**
	 * Authorizes, loads the friend list in a background task, then opens the friend selection
	 * dialog with the friends and the recipe id so the user can pick a wall.
	 */
	public static void shareRecipeToFriendsWallOnFacebook(final Activity host,
			final int opskrift_id) {

		final Facebook facebook = MyApplication.getInstance().getFacebook();

		facebook.authorize(host, new String[] { "publish_stream" },
				Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
					public void onCancel() {
						LogWrapper.i(LOG_TAG, "fb.authorize:onCancel ");
					}

					public void onComplete(Bundle values) {

						// The listener runs after the fetch: a friend list opens the selection
						// dialog, and a failure shows a toast.
						BaseDialogTask loaderTask = new BaseDialogTask(host,
								new BaseDialogTask.OnTaskFinishedListener() {
									public void onTaskCompleted(BaseDialogTask task, Object frlist) {
										// show friends list selector
										Bundle params = new Bundle();
										// showDialog with a Bundle passes these arguments to the
										// activity's onCreateDialog and onPrepareDialog for that
										// dialog id. That is how the dialog receives both the
										// friends and the recipe id.
										params.putSerializable("friendsObject", (FbFriends) frlist);
										params.putInt("opskrift_id", opskrift_id);
										host.showDialog(IrmaDialogsSuite.DIALOG_SELECT_FACEBOOK_FRIENDS, params);
									}

									public void onError(BaseDialogTask aTask,
											Object err) {
										String message;
										message = "Fejl ved indl\ufffdsning venneliste";
										Log.e(LOG_TAG, message + " " + err);
										Toast.makeText(host, message,
												Toast.LENGTH_SHORT).show();
									}

									public void onTaskCancelled(
											BaseDialogTask task, Object result) {
									}
								}, true, null,
								host.getString(R.string.loading_friends_list),
								true, false) {

							// Fetches the friend list as JSON from the facebook_url resource,
							// formatted with the current access token.
							@Override
							protected Object doInBackground(String... obj) {
								FbFriends result;

								result = null;
								try {
									String access_token = facebook
											.getAccessToken();
									// The single-argument URLEncoder.encode uses the platform
									// default charset.
									String encodedString = URLEncoder
											.encode(access_token);
									String fbFriendsUrl = host.getString(
											R.string.facebook_url,
											encodedString);
									String response = NetworkManager
											.getStringFromUrl(fbFriendsUrl);
									LogWrapper.d(LOG_TAG, "response: "
											+ response);
									// A network or parse failure leaves no list, which goes to
									// onError.
									result = MyApplication.gson.fromJson(
											response, FbFriends.class);
								} catch (ClientProtocolException e) {
									Log.e(LOG_TAG, "", e);
								} catch (IOException e) {
									Log.e(LOG_TAG, "", e);
								} catch (JsonParseException e) {
									Log.e(LOG_TAG, "", e);
								}
								setErrorCondition(result == null);
								return result;
							}
						};
						loaderTask.execute();
					}

					// Authorization errors here are both toasted and logged, while the own-wall
					// path only toasts.
					public void onError(DialogError e) {
						Toast.makeText(host,
								"Facebook fejl: " + e.getLocalizedMessage(),
								Toast.LENGTH_SHORT).show();
						Log.e(LOG_TAG, "fb.authorize:onError " + e.toString());

					}

					public void onFacebookError(FacebookError error) {
						Toast.makeText(
								host,
								"Facebook fejl: "
										+ error.getLocalizedMessage(),
								Toast.LENGTH_SHORT).show();
						Log.e(LOG_TAG, "fb.authorize:onFacebookError "
								+ error.toString());
					}
				});
	}

}
