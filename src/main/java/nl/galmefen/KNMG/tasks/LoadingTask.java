package nl.galmefen.KNMG.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.db.DbTool;
import nl.galmefen.KNMG.models.AppPage;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Calendar;
import nl.galmefen.KNMG.models.ContactInfo;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.models.Paragraph;
import nl.galmefen.KNMG.models.Tag;
import nl.galmefen.KNMG.models.Theme;
import nl.galmefen.KNMG.parsers.JsonParser;
import nl.galmefen.KNMG.utils.C;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls loading of all the data from our back-end to display content in the
 * whole application.
 * 
 */

public class LoadingTask extends AsyncTask<Object, Integer, Boolean> {

	public final static String SHARED_PREFS_KEY = "APPLICATION_PREFS";
	public final static String PREF_LAST_SUCCESSFUL_UPDATE_DATE = "LAST_SUCCESSFUL_UPDATE_DATE";

	private DbTool db;
	private JsonParser parser;
	private Context context;
	private String date;
	private String calendarDate;
	private boolean updateOnlyMessages;
	private ProgressDialog mProgressDialog;
	private boolean mShowLoadingDialog;
	private GeneralCallback callback;

	/**
	 * Default initializer.
	 * 
	 * @param context
	 *            - Context to use.
	 * @param date
	 *            - Date under which the loaded calendar is saved.
	 * @param updateOnlyMessages
	 *            - parameter to define if we are updating only messages or all
	 *            other data as well.
	 */
	public LoadingTask(Context context, String date, String calendarDate,
			boolean updateOnlyMessages, boolean showLoadingDialog) {
		this.context = context;
		this.date = date;
		this.updateOnlyMessages = updateOnlyMessages;
		this.mShowLoadingDialog = showLoadingDialog;
		db = new DbTool(context);
		parser = new JsonParser(context);
		callback = (GeneralCallback) context;
		this.calendarDate = calendarDate;
	}

	@Override
	protected void onPreExecute() {
		if (mShowLoadingDialog) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		boolean result = true;
		HttpClient client = createHttpClient();
		/* Get groups to fill in Groups, Themes, Articles and Paragraphs */
		HttpGet getGroups = new HttpGet(
				C.url.GET_GROUPS);

		HttpResponse response;
		try {
			response = client.execute(getGroups);

			if (!db.isOpen()) {
				db.open();
			}

			db.beginTransaction();

			/*
			 * Use the date of the stored calendar, or calendarDate if there
			 * is none yet
			 */
			String date = null;
			if (db.getCalendar() == null) {
				date = calendarDate;
			} else {
				date = db.getCalendar().getDateRequested();
			}

			HttpGet getMessages = new HttpGet(
					C.url.GET_MESSAGES);
			if (db.getGroups().size() == 0) {
				/* Get calendar to fill in Events */
				HttpGet getEvents = new HttpGet(
						String.format(
								C.url.GET_CALENDAR,
								date));

				/*
				 * Get and save App Pages
				 */
				HttpGet getPages = new HttpGet(
						C.url.GET_PAGES);

				/* Get Contact Info */
				HttpGet getContactInfo = new HttpGet(
						C.url.GET_CONTACT_INFO);

				List<Group> groups = parser.parse(response.getEntity()
						.getContent(), new TypeReference<List<Group>>() {
				});

				/* Get & Save events. */
				if (!getEvents(client, getEvents))
					result = false;

				/* Get & Save messages */
				if (!createMessages(client, getMessages))
					result = false;
				/* Get info about the App. */
				if (!getPages(client, getPages))
					result = false;
				/* Get Contact Info */
				if (!getContactInfo(client, getContactInfo))
					result = false;

				/* Create Groups, Themes, Articles, Paragraphs. */
				if (!createGroups(client, date, groups))
					result = false;
			} else {
				List<Group> groups = parser.parse(response.getEntity()
						.getContent(), new TypeReference<List<Group>>() {
				});
				/* Get & Save messages */
				if (!updateMessages(client, getMessages))
					result = false;

				if (!updateOnlyMessages) {
					HttpGet getEvents = new HttpGet(
							String.format(
									C.url.GET_CALENDAR,
									date));

					/*
					 * Get and save App Pages
					 */
					HttpGet getPages = new HttpGet(
							C.url.GET_PAGES);

					/* Get Contact Info */
					HttpGet getContactInfo = new HttpGet(
							C.url.GET_CONTACT_INFO);

					/* Get & update pages */
					if (!getPages(client, getPages))
						result = false;
					/* Get & update events. */
					if (!updateEvents(client, getEvents))
						result = false;
					/* Get Contact Info */
					if (!getContactInfo(client, getContactInfo))
						result = false;
					/* Update Groups, Themes, Articles, Paragraphs. */
					if (!updateGroups(client, date, groups))
						result = false;
				}
			}

			db.commitTransaction();

		} catch (Exception e) {
			Log.e(LoadingTask.class.getSimpleName(), e.getMessage(), e);
			result = false;
		} finally {
			db.endTransaction();
			db.close();
		}
		return result;
	}

	/**
	 * Creates a new HttpClient
	 * 
	 * @return - HttpClient
	 */
	private HttpClient createHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		return client;
	}

	/**
	 * Get Calendar Events and save them to DB.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param getEvents
	 *            - HttpGet to Calendar
	 * @return - true if loading successful, false otherwise.
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean updateEvents(HttpClient client, HttpGet getEvents)
			throws IOException, ClientProtocolException {
		boolean success = true;
		HttpResponse response = client.execute(getEvents);
		try {
			Calendar calendar = parser.parse(response.getEntity().getContent(),
					new TypeReference<Calendar>() {
					});
			System.out.println(date);
			db.insertCalendar(calendar, date);
			if (calendar.getEvents().size() > 0) {
				for (Event e : calendar.getEvents()) {
					if (e.getTitle().equals(""))
						continue;
					if (db.getEventId(e.getRemoteId()) == 0) {
						e.setCalendarId(db.getCalendar().getId());
						if (!TextUtils.isEmpty(e.getHeaderImage())) {
							File f = new File(Environment
									.getExternalStorageDirectory()
									+ "/nl.galmefen.KNMG//"
									+ e.getHeaderImage().substring(
											e.getHeaderImage().lastIndexOf("/") + 1));
							if (!f.exists())
								downloadImage(e.getHeaderImage(), e
										.getHeaderImage().substring(
												e.getHeaderImage().lastIndexOf(
														"/") + 1));
							e.setHeaderPath(Environment
									.getExternalStorageDirectory()
									+ "/nl.galmefen.KNMG//"
									+ e.getHeaderImage().substring(
											e.getHeaderImage().lastIndexOf("/") + 1));
						}
						db.insertEvent(e);
						e.getLocationCoordinates().setLocationId(
								db.getEventId(e.getRemoteId()));
						db.insertLocation(e.getLocationCoordinates());
					}
				}
			}
		} catch (Exception e) {
			Log.e("LoadingTask", "Problem loading events", e);
			success = false;
		}
		return success;
	}

	/**
	 * Get Groups and Themes from the backend and save the new ones to DB.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param lastUpdate
	 *            - Date of the stored calendar.
	 * @param groups
	 *            - The groups loaded from the backend.
	 * @return - true if successful.
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean updateGroups(HttpClient client, String lastUpdate,
			List<Group> groups) throws IOException, ClientProtocolException {
		HttpResponse response;
		List<Theme> themes;
		if (db.getGroups().size() < groups.size()) {
			for (Group g : groups) {
				if (db.getGroupByRemoteId(g.getGroupId()) == null) {
					db.insertGroup(g);
				}
			}
		}
		for (Group g : db.getGroups()) {
			HttpGet getThemes = new HttpGet(
					String.format(
							C.url.GET_THEMES,
							g.getGroupId(), lastUpdate));
			response = client.execute(getThemes);
			themes = parser.parse(response.getEntity().getContent(),
					new TypeReference<List<Theme>>() {
					});
			if (themes == null) {
				Log.e("LoadingTask", "No themes are loaded from backend");
			} else {
				for (Theme t : themes) {
					if (db.getThemeByRemoteId(t.getRemoteId(), g.getId()) == null) {
						t.setGroupId(g.getId());
						db.insertTheme(t);
						for (Tag tag : t.getTags()) {
							tag.setThemeId(db
									.getThemeByRemoteId(t.getRemoteId(),
											g.getId()).getId());
							int tagId = db.getTagId(tag.getRemoteId(),
									tag.getThemeId());
							if (tagId == 0) {
								db.insertTag(tag);
								tagId = db.getTagId(tag.getRemoteId(),
										tag.getThemeId());
							}
							for (Article a : tag.getArticles()) {
								a.setTagId(tagId);
								a.setThemeId(tag.getThemeId());
								a.setTheme(t.getTitle());
								System.out.println(a.getHeaderImage());
								if (!a.getHeaderImage().equals("")) {
									File f = new File(Environment
											.getExternalStorageDirectory()
											+ "/nl.galmefen.KNMG//"
											+ a.getHeaderImage().substring(
													a.getHeaderImage()
															.lastIndexOf("/") + 1));
									if (!f.exists())
										downloadImage(a.getHeaderImage(),
												a.getHeaderImage().substring(
														a.getHeaderImage()
																.lastIndexOf("/") + 1));
									a.setHeaderPath(Environment
											.getExternalStorageDirectory()
											+ "/nl.galmefen.KNMG//"
											+ a.getHeaderImage()
													.substring(
															a.getHeaderImage()
																	.lastIndexOf(
																			"/") + 1));
								}
								db.insertArticle(a);
								for (Paragraph p : a.getParagraphs()) {
									p.setArticleId(db
											.getArticleId(a.getRemoteId(),
													a.getThemeId(),
													a.getTagId()));
									db.insertParagraph(p);
								}
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Get & save messages from the backend.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param getMessages
	 *            - HttpGet to messages.
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean updateMessages(HttpClient client, HttpGet getMessages)
			throws IOException, ClientProtocolException {
		boolean success = true;
		HttpResponse response = client.execute(getMessages);
		List<Message> messages = parser.parse(response.getEntity().getContent(),
				new TypeReference<List<Message>>() {
				});

		if (messages == null) {
			Log.e("LoadingTask", "No Messages are loaded from backend");
			success = false;
		} else {
			for (Message m : messages) {
				/*
				 * Check if the message is already saved to our DB, otherwise
				 * save it.
				 */
				if (db.getMessageByTitle(m.getTitle()) == null) {
					/* Get message header image */
					if (m.getHeaderImage().length() != 0) {
						/*
						 * Check and save message header image if necessary.
						 */
						File f = new File(
								Environment.getExternalStorageDirectory()
										+ "/nl.galmefen.KNMG/"
										+ m.getHeaderImage().substring(
												m.getHeaderImage()
														.lastIndexOf("/") + 1));
						if (!f.exists())
							this.downloadImage(m.getHeaderImage(), m
									.getHeaderImage().substring(
											m.getHeaderImage()
													.lastIndexOf("/") + 1));
						m.setHeaderPath(Environment
								.getExternalStorageDirectory()
								+ "/nl.galmefen.KNMG/"
								+ m.getHeaderImage().substring(
										m.getHeaderImage().lastIndexOf("/") + 1));
					}
					db.insertMessage(m);
				}
			}
		}
		return success;
	}

	/**
	 * Get contact information from the backend and save it to DB.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param getContactInfo
	 *            - HttpGet with the info from the backend
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean getContactInfo(HttpClient client, HttpGet getContactInfo)
			throws IOException, ClientProtocolException {
		boolean success = true;
		try {
			HttpResponse response = client.execute(getContactInfo);
			ContactInfo info = parser.parse(response.getEntity().getContent(),
					new TypeReference<ContactInfo>() {
					});
			if (db.getContactInfo() == null)
				db.insertContactInfo(info);
		} catch (Exception e) {
			Log.e("LoadingTask", "Problem loading Contact Info", e);
			success = false;
		}

		return success;
	}

	/**
	 * Get App Pages with general info about the application.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param getPages
	 *            - HttpGet to the general info about the app.
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	private boolean getPages(HttpClient client, HttpGet getPages)
			throws IOException, ClientProtocolException, JSONException {
		boolean success = true;
		try {
			HttpResponse response = client.execute(getPages);
			JSONArray res = new JSONArray(EntityUtils.toString(response
					.getEntity()));
			for (int i = 0; i < res.length(); i++) {
				JSONObject p = res.getJSONObject(i);
				AppPage page = new AppPage();
				page.setTitle(p.getString("Title"));
				page.setText(p.getString("Text"));
				if (!db.pageExists(page.getTitle()))
					db.insertAppPage(page);
			}
		} catch (Exception e) {
			Log.e("LoadingTask", "No pages loaded from backend", e);
			success = false;
		}
		return success;
	}

	/**
	 * Get & save messages from the backend.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param getMessages
	 *            - HttpGet to messages.
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean createMessages(HttpClient client, HttpGet getMessages)
			throws IOException, ClientProtocolException {
		boolean success = true;
		HttpResponse response = client.execute(getMessages);
		List<Message> messages = parser.parse(response.getEntity().getContent(),
				new TypeReference<List<Message>>() {
				});
		if (messages == null) {
			Log.e("LoadingTask", "No messages are loaded from backend");
			success = false;
		} else {
			for (Message m : messages) {
				if (m.getTitle().contains("Bedankt voor het downloaden")) {
					m.setCreateDate(new Date());
					m.setUpdateDate(new Date());
				}
				/* Get message header image */
				if (m.getHeaderImage().length() != 0) {
					/*
					 * Check and save message header image if necessary.
					 */
					File f = new File(
							Environment.getExternalStorageDirectory()
									+ "/nl.galmefen.KNMG/"
									+ m.getHeaderImage().substring(
											m.getHeaderImage().lastIndexOf("/") + 1));
					if (!f.exists())
						this.downloadImage(m.getHeaderImage(), m
								.getHeaderImage().substring(
										m.getHeaderImage().lastIndexOf("/") + 1));
					m.setHeaderPath(Environment
							.getExternalStorageDirectory()
							+ "/nl.galmefen.KNMG/"
							+ m.getHeaderImage().substring(
									m.getHeaderImage().lastIndexOf("/") + 1));
				}
				db.insertMessage(m);
			}
		}
		return success;
	}

	/**
	 * Get Calendar Events and save them to DB.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param getEvents
	 *            - HttpGet to Calendar
	 * @return - true if loading successful, false otherwise.
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean getEvents(HttpClient client, HttpGet getEvents)
			throws IOException, ClientProtocolException {
		boolean success = true;
		HttpResponse response = client.execute(getEvents);
		try {
			Calendar calendar = parser.parse(response.getEntity().getContent(),
					new TypeReference<Calendar>() {
					});
			db.insertCalendar(calendar, date);
			for (Event e : calendar.getEvents()) {
				e.setCalendarId(db.getCalendar().getId());
				if (db.getEventId(e.getRemoteId()) == 0) {
					if (!TextUtils.isEmpty(e.getHeaderImage())) {
						File f = new File(Environment
								.getExternalStorageDirectory()
								+ "/nl.galmefen.KNMG//"
								+ e.getHeaderImage().substring(
										e.getHeaderImage().lastIndexOf("/") + 1));
						if (!f.exists())
							downloadImage(e.getHeaderImage(), e
									.getHeaderImage().substring(
											e.getHeaderImage().lastIndexOf("/") + 1));
						e.setHeaderPath(Environment
								.getExternalStorageDirectory()
								+ "/nl.galmefen.KNMG//"
								+ e.getHeaderImage().substring(
										e.getHeaderImage().lastIndexOf("/") + 1));
					}
					db.insertEvent(e);
					e.getLocationCoordinates().setLocationId(
							db.getEventId(e.getRemoteId()));
					db.insertLocation(e.getLocationCoordinates());
				}
			}
		} catch (Exception e) {
			Log.e("LoadingTask", "Problem loading events", e);
			success = false;
		}
		return success;
	}

	/**
	 * Save the given Groups and get their Themes from the backend, saving
	 * them to DB.
	 * 
	 * @param client
	 *            - HttpClient to use.
	 * @param dateRequested
	 *            - Date to use.
	 * @param groups
	 *            - The groups loaded from the backend.
	 * @return - true if successful.
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean createGroups(HttpClient client, String dateRequested,
			List<Group> groups) throws IOException, ClientProtocolException {
		List<Theme> themes;
		HttpResponse response;
		for (Group g : groups) {
			db.insertGroup(g);
		}
		for (Group g : db.getGroups()) {
			HttpGet getThemes = new HttpGet(
					String.format(
							C.url.GET_THEMES,
							g.getGroupId(), dateRequested));
			response = client.execute(getThemes);
			themes = parser.parse(response.getEntity().getContent(),
					new TypeReference<List<Theme>>() {
					});
			if (themes == null) {
				Log.e("LoadingTask", "No themes are loaded from backend");
			} else {
				for (Theme t : themes) {
					if (db.getThemeByRemoteId(t.getRemoteId(), g.getId()) == null) {
						t.setGroupId(g.getId());
						db.insertTheme(t);
						for (Tag tag : t.getTags()) {
							tag.setThemeId(db
									.getThemeByRemoteId(t.getRemoteId(),
											g.getId()).getId());
							db.insertTag(tag);
							int tagId = db.getTagId(tag.getRemoteId(),
									tag.getThemeId());
							for (Article a : tag.getArticles()) {
								a.setTagId(tagId);
								a.setThemeId(tag.getThemeId());
								a.setTheme(t.getTitle());
								if (!a.getHeaderImage().equals("")) {
									File f = new File(Environment
											.getExternalStorageDirectory()
											+ "/nl.galmefen.KNMG//"
											+ a.getHeaderImage().substring(
													a.getHeaderImage()
															.lastIndexOf("/") + 1));
									if (!f.exists())
										downloadImage(a.getHeaderImage(),
												a.getHeaderImage().substring(
														a.getHeaderImage()
																.lastIndexOf("/") + 1));
									a.setHeaderPath(Environment
											.getExternalStorageDirectory()
											+ "/nl.galmefen.KNMG//"
											+ a.getHeaderImage()
													.substring(
															a.getHeaderImage()
																	.lastIndexOf(
																			"/") + 1));
								}
								db.insertArticle(a);
								for (Paragraph p : a.getParagraphs()) {
									p.setArticleId(db
											.getArticleId(a.getRemoteId(),
													a.getThemeId(),
													a.getTagId()));
									db.insertParagraph(p);
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception ex) {
			}
		}
		if (result) // Register last update date
		{
			String lastUpdateDate = new SimpleDateFormat("yyyy-MM-dd")
					.format(java.util.Calendar.getInstance().getTime());
			context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE).edit()
					.putString(PREF_LAST_SUCCESSFUL_UPDATE_DATE,
							lastUpdateDate).commit();
		}
		if (updateOnlyMessages) {
			callback.onMessagesLoaded();
		} else {
			callback.onAllDataLoaded();
		}
	}

	/**
	 * Download a file to external storage.
	 * 
	 * @param downloadUrl
	 *            - url to find the file.
	 * @param imageName
	 *            - name of the file to create.
	 */
	private void downloadImage(String downloadUrl, String imageName) {
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/nl.galmefen.KNMG/");
		if (!file.exists())
			file.mkdirs();
		URL url;
		InputStream is = null;
		OutputStream os = null;
		try {
			url = new URL(downloadUrl);
			is = url.openStream();
			os = new FileOutputStream(file + "/" + imageName);

			byte[] b = new byte[2048];
			int length;

			while ((length = is.read(b)) != -1) {
				os.write(b, 0, length);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// The callers download only when the file does not exist, so a partial one goes.
			new File(file + "/" + imageName).delete();
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
