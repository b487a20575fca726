/*
 * Downloads this device's profile from the server at most once every three hours and splits it
 * across local database tables. syncIfDue checks the stored appLastDataDownloadTime and the static
 * downloading flag, and scheduleDownload then starts a one-second Timer that runs downloadProfile
 * on an AsyncTask. applyProfileData picks the array entry whose did matches this device. For each
 * table it fills, it deletes the old rows before inserting new ones, and each step sits in its own
 * try so that one bad field does not stop the rest.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.network.http.HttpClient;
import velverix.net.model.VotingTypes;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.context.utility.PreferenceStore;

public class ProfileSyncHandler {

	private Context context = null;
	/**
	 * Static, so it is shared by every instance. syncIfDue sets it, and it is cleared when
	 * downloadProfile finishes or when the device is not registered, so syncIfDue starts no second
	 * download while one is pending.
	 */
	private static boolean downloading = false;
	private Timer timer = null;
	int failCount = 0;
	boolean syncEnabled = false;

	public ProfileSyncHandler(Context context) {
		this.context = context;
	}

	public void syncIfDue() {
		long delay = 0;
		// 3 hours
		long interval = 1000 * 60 * 60 * 3;
		long syncTime = PreferenceStore.getLong("appLastDataDownloadTime", context);
		long currentTime = System.currentTimeMillis();
		// A last download 2 hours ago gives 7,200,000, which is below 10,800,000, so delay becomes
		// -1 and nothing runs. The 1000 value is not passed on, because scheduleDownload uses its
		// own one-second delay.
		if (syncTime <= 0) {
			delay = 1000;
		} else if ((currentTime - syncTime) >= interval) {
			delay = 1000;
		} else if ((currentTime - syncTime) < interval) {
			delay = -1;
		}

		if (delay == -1) {
		} else if (!downloading) {
			downloading = true;
			failCount = 0;
			scheduleDownload();
		}
	}

	// get app key from manifest of app
	private String getAppKey() {
		// Stays empty when the package is not found or has no metadata bundle, the latter through
		// the caught NullPointerException. A bundle without the key gives null.
		String app = "";
		try {
			app = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("com.velverix.analytics.appkey");
		} catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
		return app;
	}

	// get api key from manifest of app
	private String getApiKey() {
		String app = "";
		try {
			app = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("com.velverix.analytics.apikey");
		} catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
		return app;
	}

	// get api app id from manifest of app
	private String getAppId() {
		String app = "";
		try {
			app = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("com.velverix.analytics.appid");
		} catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
		return app;
	}

	public void scheduleDownload() {
		// Nothing is scheduled for an unregistered device, and downloading is cleared so that a
		// later syncIfDue tries again.
		final boolean registered = Api.isDeviceRegistered(context);
		if (registered) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The task is started before cancelTimer. Cancelling from inside the timer's
					// own task ends this one-shot timer and lets its thread finish.
					ProfileDownloadTask task = new ProfileDownloadTask();
					// From Honeycomb on, THREAD_POOL_EXECUTOR keeps this task from queuing behind
					// other AsyncTasks on the serial default executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}
					cancelTimer();
				}
			}, 1000);
		} else {
			downloading = false;
		}
	}

	public void cancelTimer() {
		timer.cancel();
		timer.purge();
		timer = null;
	}

	/**
	 * Replaces the whole interest table: every existing row is deleted, then data is stored as a
	 * single row unless it is null or empty. An INTEREST voting event is dispatched in either
	 * case.
	 */
	public void saveInterests(String data, float score, long timestamp) {

		LocalDatabase db = LocalDatabase.getInstance(context);
		try {
			List<CachedApiCall> items = db.queryTable(LocalDatabase.TableName.EInterestFrequentTbl, 0, "");
			for (CachedApiCall i : items) {
				db.delete(i);
			}
		} catch (Exception e) {
        }

		try {
			if (data != null && data.length() > 0) {
				try {
					CachedApiCall ci = new CachedApiCall();
					ci.setName(LocalDatabase.TableName.EInterestFrequentTbl.toString());
					ci.setTimestamp(System.currentTimeMillis() / 1000);
					ci.setData(data);
					ci.setLastUpdate(timestamp);
					db.insert(ci);
				} catch (Exception e) {
                }
			}
		} catch (Exception e) {
        }
		Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", VotingTypes.VotingType.EventName.INTEREST.toString());
	}

	/**
	 * Clears the location table, then stores each object of the locs array as its own row. An
	 * element that is not an object is skipped, and when locs does not parse the table is left
	 * empty.
	 */
	public void saveLocations(String locs, float score, long timestamp) {

		LocalDatabase db = LocalDatabase.getInstance(context);
		try {
			List<CachedApiCall> items = db.queryTable(LocalDatabase.TableName.ELocationFrequentTbl, 0, "");
			for (CachedApiCall i : items) {
				db.delete(i);
			}
		} catch (Exception e) {
        }

		try {
			JSONArray array = new JSONArray(locs);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jobj = array.getJSONObject(i);

						if (jobj != null) {
							CachedApiCall ci = new CachedApiCall();
							ci.setName(LocalDatabase.TableName.ELocationFrequentTbl.toString());
							ci.setTimestamp(System.currentTimeMillis() / 1000);
							ci.setData(jobj.toString());
							ci.setLastUpdate(timestamp);
							db.insert(ci);
						}
					} catch (Exception e) {
                    }
				}
			}
		} catch (Exception e) {
        }
	}

	/**
	 * Unlike the list tables, geo is stored whole as one row.
	 */
	public void saveGeo(String geo, float score, long timestamp) {

		LocalDatabase db = LocalDatabase.getInstance(context);
		try {
			List<CachedApiCall> items = db.queryTable(LocalDatabase.TableName.EGeoFrequentTbl, 0, "");
			for (CachedApiCall i : items) {
				db.delete(i);
			}
		} catch (Exception e) {
        }

		try {
			CachedApiCall ci = new CachedApiCall();
			ci.setName(LocalDatabase.TableName.EGeoFrequentTbl.toString());
			ci.setTimestamp(System.currentTimeMillis() / 1000);
			ci.setData(geo);
			ci.setLastUpdate(timestamp);
			db.insert(ci);
		} catch (Exception e) {
        }
	}

	/**
	 * Follows the same delete-then-insert pattern as saveLocations, but the input is trimmed
	 * before parsing. timestamp is the insert time in seconds, while lastUpdate carries the
	 * profile time passed in.
	 */
	public void saveWifi(String data, float score, long timestamp) {

		LocalDatabase db = LocalDatabase.getInstance(context);
		try {
			List<CachedApiCall> items = db.queryTable(LocalDatabase.TableName.EWifiFrequentTbl, 0, "");
			if (items != null && items.size() > 0) {
				for (CachedApiCall i : items) {
					db.delete(i);
				}
			}
		} catch (Exception e) {
        }

		try {
			JSONArray array = new JSONArray(data.trim());
			if (array != null && array.length() > 0) {
				for (int j = 0; j < array.length(); j++) {
					try {
						JSONObject jobj = array.getJSONObject(j);
						if (jobj != null) {
							CachedApiCall ci = new CachedApiCall();
							ci.setName(LocalDatabase.TableName.EWifiFrequentTbl.toString());
							ci.setTimestamp(System.currentTimeMillis() / 1000);
							ci.setLastUpdate(timestamp);
							ci.setData(jobj.toString());
							db.insert(ci);
						}
					} catch (Exception e) {
                    }
				}
			}
		} catch (Exception e) {
        }
	}

	/**
	 * Runs on the AsyncTask thread and blocks there on the HTTP call.
	 */
	public void downloadProfile() {

		String url = "https://api.analytics.example/o/profile?";
		String userId = Api.getUserId(context);
		String deviceId = Api.getDeviceId(context);
		String uid = ContextSdk.getAlias(context);
		// The alias is sent as userid when it is set; otherwise the device id fills that field as
		// well.
		if (uid != null && uid.length() > 0) {
		} else {
			uid = Api.getDeviceId(context);
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", uid);
			obj.put("device_id", deviceId);
			obj.put("user_id", userId);
		} catch (Exception e) {
        }

		// append all required fields
		String body = "app_id=" + getAppId();
		body += "&app_key=" + getAppKey();
		body += "&api_key=" + getApiKey();
		// Only args is URL-encoded. If encoding throws, args stays empty and the remaining fields
		// are still appended.
		body += "&args=";
		try {
			body += URLEncoder.encode(obj.toString(), "UTF-8");
		} catch (Exception e) {
        }
		body += "&childAppId=" + ContextSdk.getChildId(context);
		body += "&sdk_version=SDK_v2.1.8";
		body += "&sdk_i_version=218";
		// http call
		HttpClient httpClient = new HttpClient(context);
		String response = httpClient.request(url, body, true).trim();
		int code = httpClient.getResponseCode();
		// a non-200 response code counts as a failure
		boolean fail = false;
		if (code != 200) {
			fail = true;
		} else {
			failCount = 0;
		}
		// A body that is empty or reads false, null or [] counts as no profile. The stored
		// download time then does not advance, so the next syncIfDue call tries again.
		if (response != null && response.length() > 0 && !fail && !response.equalsIgnoreCase("false")
				&& !response.equalsIgnoreCase("null") && !response.equalsIgnoreCase("[]")) {
			// set last sync time
			PreferenceStore.putLong("appLastDataDownloadTime", System.currentTimeMillis(), context);
			if (response != null && response.length() > 0) {
				applyProfileData(response, 1.0f);
			}
		}
		// Reached after both success and failure, so a later syncIfDue can start a new download.
		downloading = false;
	}

	/**
	 * Expects a JSON array of profiles. Only the first entry whose did matches this device id,
	 * ignoring case, is stored, and the method returns right after it.
	 */
	public void applyProfileData(String resp, float score) {
		// parse json and store the profile of this device
		try {
			JSONArray array = new JSONArray(resp);
			if (array != null) {
				LocalDatabase db = LocalDatabase.getInstance(context);
				String deviceId = Api.getDeviceId(context);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject jobj = array.getJSONObject(i);
							if (jobj.getString("did").equalsIgnoreCase(deviceId)) {
								long time = 0;
								try {
									// lastupdated.date is parsed as UTC with milliseconds and a
									// literal Z. If the field is missing or in another format,
									// time stays 0 and is used as lastUpdate for every table
									// below.
									String dateText = jobj.getJSONObject("lastupdated").getString("date");
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
									Date date = formatter.parse(dateText);
									time = date.getTime();
								} catch (Exception e) {
                                }
								// curr is in seconds, while time is in milliseconds.
								long curr = System.currentTimeMillis() / 1000;
								// keep user profile in db itself
								try {
									List<CachedApiCall> items = db.queryTable(LocalDatabase.TableName.EUserProfileTbl, 0, "");
									if (items != null && items.size() > 0) {
										for (CachedApiCall item : items) {
											db.delete(item);
										}
									}
									CachedApiCall ci = new CachedApiCall();
									ci.setName(LocalDatabase.TableName.EUserProfileTbl.toString());
									ci.setTimestamp(curr);
									ci.setLastUpdate(time);
									ci.setData(jobj.toString());
									db.insert(ci);
								} catch (Exception e) {
                                }
								// save gender
								try {
									List<CachedApiCall> items = db.queryTable(LocalDatabase.TableName.EGenderFrequentTbl,
											0, "");
									if (items != null && items.size() > 0) {
										for (CachedApiCall item : items) {
											db.delete(item);
										}
									}
									// The old gender row is already deleted when this field is
									// read, so a profile without gender leaves the table empty.
									String gender = jobj.getString("gender");
									if (gender != null) {
										CachedApiCall ci = new CachedApiCall();
										ci.setName(LocalDatabase.TableName.EGenderFrequentTbl.toString());
										ci.setTimestamp(curr);
										ci.setLastUpdate(time);
										ci.setData(gender);
										db.insert(ci);
									}
								} catch (Exception e) {
                                }
								// save wifi hulls
								try {
									JSONArray wifihulls = jobj.getJSONArray("wifihulls");
									if (wifihulls != null) {
										saveWifi(wifihulls.toString(), 1.0f, time);
									}
								} catch (Exception e) {
                                }
								// save interest hull
								try {
									// Interests are saved only when the array has entries, so an
									// empty array keeps the previous rows. saveWifi and
									// saveLocations, by contrast, clear their tables even for an
									// empty array. A missing key in any of the three keeps the old
									// rows.
									JSONArray interests = jobj.getJSONArray("Interests");
									if (interests != null && interests.length() > 0) {
										saveInterests(interests.toString(), 1.0f, time);
									}
								} catch (Exception e) {
                                }
								try {
									JSONArray locations = jobj.getJSONArray("locationhull");
									if (locations != null) {
										saveLocations(locations.toString(), 1.0f, time);
									}
								} catch (Exception e) {
                                }
								// save geo
								try {
									JSONObject geo = jobj.getJSONObject("geo");
									if (geo != null) {
										saveGeo(geo.toString(), 1.0f, time);
									}
								} catch (Exception e) {
                                }

								try {
									// Stored in milliseconds, and only when negative: -5 becomes
									// -300000.
									int pushInterval = jobj.getInt("pushInterval");
									if (pushInterval < 0) {
										PreferenceStore.putLong("pushGlobalDiffTime",
												(pushInterval * 60 * 1000), context);
									}
								} catch (Exception e) {
                                }
								// remote config for session interval
								try {
									// Only a negative value is stored, converted to milliseconds,
									// so -30 becomes -30000.
									int sessionInterval = jobj.getInt("delaySInterval");
									if (sessionInterval < 0) {
										PreferenceStore.putLong("delaySessionInterval", (sessionInterval * 1000), context);
									}
								} catch (Exception e) {
                                }
								try {
									String referenceName = jobj.getString("refname");
									if (referenceName != null && referenceName.length() > 0) {
										PreferenceStore.putString("profileAttributionInfo", referenceName, context);
									}
								} catch (Exception ex) {
                                }
								// Stops the scan at the first match. Entries before it that fail
								// to parse are skipped by the inner catch.
								return;
							}
						} catch (Exception e) {
                        }
					}
				}
			}
		} catch (Exception e) {
        }
	}

	/**
	 * An inner class, so it runs downloadProfile on the handler that scheduled it. It returns no
	 * result and has no post-execute step.
	 */
	class ProfileDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			downloadProfile();
			return null;
		}
	}
}
