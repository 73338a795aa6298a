/*
 * Shows the conversation between the signed-in user and one contact, whose id and nick arrive in
 * the launching intent, and lets the user send messages to that contact or remove the contact.
 * Every request goes through HttpConnection with the nick and password stored in preferences, and
 * its reply comes back to a Handler that updates the views. downloadChat fills the shared chat
 * field, and ChatAdapter renders whatever that field holds when the list asks for rows.
 * SendMessage posts the text typed in the compose dialog and, on success, calls downloadChat again
 * so the list shows the new message. A failed load shows a toast, refreshes the cached contact
 * list and closes the screen.
 */
package com.gartanor.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Chat;
import com.gartanor.types.ChatMessage;
import com.gartanor.utils.UtilsBitmap;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWindow extends Activity {

	Context context;
	int odd_resID;
	int even_resID;
	String credits = "?";
	/**
	 * Replaced on every downloadChat reply and set to null when the server refuses, so ChatAdapter
	 * must only be bound after a successful load has filled it.
	 */
	Chat chat = null;
	/**
	 * Text taken from the compose dialog at click time; SendMessage sends it as the "chat"
	 * parameter.
	 */
	String msgSend = "";
	/**
	 * Contact id from the intent, sent with every request so the server knows which conversation
	 * is meant.
	 */
	String id_ligue = "";
	String nick = "";
	/**
	 * The latest compose dialog; each open overwrites it, so SendMessage and its handler act on
	 * the newest one.
	 */
	Dialog dialogMsg;
	TextView txtcredits;
	/**
	 * Looked up from the compose dialog just before SendMessage runs, because SendMessage and its
	 * handler change its visibility.
	 */
	ProgressBar progressbarloading = null;
	/**
	 * Send button of the newest compose dialog; the SendMessage handler shows it again once the
	 * request has ended.
	 */
	Button buttonmsg = null;
	Button buttonMessage;
	ListView myList;

	// Preferences values
	private SharedPreferences mPrefs = null;

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The launching intent must carry the extras "id_ligue" and "nick", because getExtras()
	 * returns null when no extras were set.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.chatlist);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		context = this;
		Bundle extras = getIntent().getExtras();
		id_ligue = extras.getString("id_ligue");
		nick = extras.getString("nick");
		TextView nombreligue = (TextView) findViewById(R.id.talkingwith);
		nombreligue.setText(context.getString(R.string.msg_chating_with) + " "
				+ nick);

		txtcredits = (TextView) findViewById(R.id.remainingcredits);
		// Left blank until downloadChat receives the credit count.
		txtcredits.setText("");

		buttonMessage = (Button) findViewById(R.id.write_sms);
		buttonMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new dialog is built on each click, replacing dialogMsg and buttonmsg.
				dialogMsg = new Dialog(context, R.style.Theme_TransparentDlgTest);
				dialogMsg.setContentView(R.layout.new_message);
				dialogMsg.setCancelable(true);
				final EditText textmsg = (EditText) dialogMsg
						.findViewById(R.id.txtMessage);

				buttonmsg = (Button) dialogMsg
						.findViewById(R.id.buttonMessage);
				buttonmsg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						msgSend = textmsg.getText().toString();
						// An empty message sends no request, and the dialog stays as it is.
						if (msgSend.length() != 0) {
							progressbarloading = (ProgressBar) dialogMsg
									.findViewById(R.id.progressbarloading);
							progressbarloading.setVisibility(View.VISIBLE);
							buttonmsg.setVisibility(View.GONE);
							// progressbarloading must be assigned before this call because
							// SendMessage shows it at once.
							SendMessage(dialogMsg);
						}
					}
				});
				final TextView remainingtext = (TextView) dialogMsg
						.findViewById(R.id.remainingtext);
				final EditText message = (EditText) dialogMsg
						.findViewById(R.id.txtMessage);
				message.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Messages are limited to 400 characters
						remainingtext.setText(getString(R.string.msg_remaining_characters)+ " "+String.valueOf(400 - message.length()));
					}
				});
				dialogMsg.show();
			}
		});

		// Called last, so the views and the write button are wired before any reply can arrive.
		downloadChat();

	}

	/**
	 * Hides the screen's write button and shows the spinner, then posts action "new_chat" with the
	 * contact id and msgSend. The reply is a JSON object whose "ok" value picks the outcome: "0",
	 * "2" and "3" each show their own error toast, and "1" rebinds the list, closes the dialog and
	 * reloads the conversation. Any other value changes nothing but the visibility of the buttons.
	 */
	public void SendMessage(final Dialog dialog) {

		buttonMessage.setVisibility(View.GONE);
		progressbarloading.setVisibility(View.VISIBLE);

		final List<NameValuePair> arrayMsg = new ArrayList<NameValuePair>(4);
		arrayMsg.add(new BasicNameValuePair("nick", Preferences
				.getUser(mPrefs)));
		arrayMsg.add(new BasicNameValuePair("password", Preferences
				.getPassword(mPrefs)));
		arrayMsg.add(new BasicNameValuePair("accion", "new_chat"));
		arrayMsg.add(new BasicNameValuePair("id_ligue", id_ligue));
		arrayMsg.add(new BasicNameValuePair("chat", msgSend));

		new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// These two run for every message, DID_START included. The dialog's send button
				// returns only once the request has ended, so it cannot be pressed twice while a
				// request is running.
				buttonMessage.setVisibility(View.VISIBLE);
				progressbarloading.setVisibility(View.GONE);
				if (msg.what != HttpConnection.DID_START)
					buttonmsg.setVisibility(View.VISIBLE);

				if (msg.what == HttpConnection.DID_ERROR) {
					throwInternetError((Exception) msg.obj);
				} else if (msg.what == HttpConnection.DID_SUCCEED) {
					final String response = (String) msg.obj;
					/* START PARSING JSON RESPONSE */
					try {
						JSONObject ok = new JSONObject(response);
						if (ok.getString("ok").equals("0")) {
							tostada(context
									.getString(R.string.msg_error_flirt_message_1));
						} else if (ok.getString("ok").equals("2")) {
							tostada(context
									.getString(R.string.msg_error_flirt_message_2));
						} else if (ok.getString("ok").equals("3")) {
							tostada(context
									.getString(R.string.msg_error_flirt_message_3));
						} else if (ok.getString("ok").equals("1")) {
							// Uses myList, which downloadChat assigns, so this only works after a
							// first successful load.
							myList.setAdapter(new ChatAdapter());
							myList.setCacheColorHint(0x00000000);

							// The dialog is dismissed only on success; on an error code it stays
							// open with its text so the user can send again.
							dialog.dismiss();
							downloadChat();

						}
					} catch (JSONException e) {
						// A malformed reply is only logged, and the dialog stays open to send again.
						e.printStackTrace();
					}

				}
			}
		}).request(arrayMsg);
	}

	/**
	 * Posts action "chat" with the contact id and the device language, and shows a progress dialog
	 * until the reply arrives. The reply is a JSON array: element 0 holds "ok" and "creditos", and
	 * each later element is a message with "id", "msg" and "fecha". For example,
	 * [{"ok":"1","creditos":"5"}, m1, m2] gives two messages and credits "5".
	 */
	public void downloadChat() {

		final ProgressDialog dialog = new ProgressDialog(this);

		dialog.setMessage(getString(R.string.msg_downloading_message));

		List<NameValuePair> arrayChatList = new ArrayList<NameValuePair>();
		arrayChatList.add(new BasicNameValuePair("nick", Preferences
				.getUser(mPrefs)));
		arrayChatList.add(new BasicNameValuePair("password", Preferences
				.getPassword(mPrefs)));
		arrayChatList.add(new BasicNameValuePair("accion", "chat"));
		arrayChatList.add(new BasicNameValuePair("id_ligue", id_ligue));
		arrayChatList.add(new BasicNameValuePair("locale", Locale.getDefault()
				.getLanguage()));

		new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR) {
					throwInternetError((Exception) msg.obj);
				} else if (msg.what == HttpConnection.DID_SUCCEED) {
					final String response = (String) msg.obj;
					/* START PARSING JSON RESPONSE */
					ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
					// A fresh Chat is built for every reply, with credits defaulting to "0" before
					// parsing.
					chat = new Chat();
					chat.setCredits("0");
					try {
						JSONArray JSONeventosArray = new JSONArray(response);
						JSONObject JSONevento = JSONeventosArray.getJSONObject(0);
						if (JSONevento.getString("ok").equals("1")) {
							chat.setCredits(JSONevento.getString("creditos"));
							// The loop starts at 1 because element 0 is the status header, not a
							// message.
							for (int i = 1; i < JSONeventosArray.length(); i++) {
								JSONevento = JSONeventosArray.getJSONObject(i);
								ChatMessage chatmsg = new ChatMessage(JSONevento
										.getString("id"), JSONevento
										.getString("msg"), JSONevento
										.getString("fecha"));
								messages.add(chatmsg);
							}
							chat.setMessages(messages);
						} else {
							// Any "ok" other than "1" marks the load as failed.
							chat = null;
						}
						if (chat != null) {
							txtcredits.setText(chat.getCredits());
						}
						/* FINISH PARSING JSON RESPONSE */
						if (dialog.isShowing() || chat != null) {
							dialog.dismiss();
							if (chat == null) {
								tostada(getString(R.string.msg_error_chat));
								refreshFlirts();
								dialog.cancel();
								// A refused load closes the screen after refreshFlirts has asked
								// for an updated contact list.
								finish();
							} else {
								myList = (ListView) findViewById(R.id.myList);
								myList.setAdapter(new ChatAdapter());
								myList.setCacheColorHint(0x00000000);
								txtcredits.setText(chat.getCredits());
								dialog.cancel();
								// Credits of exactly "0" hide the write button; any other string
								// shows it.
								if (chat.getCredits().equals("0")) {
									buttonMessage.setVisibility(View.GONE);
								} else {
									buttonMessage.setVisibility(View.VISIBLE);
								}
								// Moves the list to its end so the last message received is in
								// view.
								myList.setSelectionFromTop(myList.getCount(), 0);
							}
						}
					} catch (JSONException e) {
						// Malformed JSON or a missing key is handled like a refusal: toast,
						// refresh the contacts, close the screen.
						tostada(getString(R.string.msg_error_chat));
						dialog.cancel();
						refreshFlirts();
						finish();
						e.printStackTrace();
					}
				}
			}
		}).request(arrayChatList);

		// The progress dialog is shown after the request has been issued; the handler dismisses
		// it.
		dialog.show();
	}

	/**
	 * Reads the activity's chat field on every call, so it always renders the latest download.
	 * getItem returns null and ids are positions, and each row is inflated anew without reusing
	 * convertView.
	 */
	class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chat.getMessages().size();
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			LayoutInflater inflater = getLayoutInflater();

			// Picks the row layout by sender id: the user's own id gives chat_even with an avatar,
			// "0" gives a chat_info row without an avatar, and any other id gives chat_odd with an
			// avatar. The own-id test comes first.
			if (chat.getMessages().get(position).getId().equals(
					Preferences.getOwnUserId(mPrefs))) {
				row = inflater.inflate(R.layout.chat_even, parent, false);
				TextView textLabel = (TextView) row.findViewById(R.id.text);
				textLabel.setText((chat.getMessages().get(position)).getMessage());

				TextView textdate = (TextView) row.findViewById(R.id.date);
				// Drops the last three characters of the date; a 19-character value shows its
				// first 16. A date shorter than three characters makes substring throw.
				textdate.setText((chat.getMessages().get(position)).getDate().substring(0,(chat.getMessages().get(position)).getDate().length()-3));

				ImageView avatar = (ImageView) row.findViewById(R.id.user_img);
				Bitmap logoPerfil = null;
				if (chat.getMessages().get(position).getId().equals("0")) {
					logoPerfil = BitmapFactory.decodeResource(getResources(),R.drawable.unknown_user);
				} else {
					try {
						// Loads the sender's avatar from the cache file "friend_<id>.jpg" or from
						// url_avatar plus the id. Any exception leaves logoPerfil null.
						logoPerfil = UtilsBitmap
								.loadBitmap(
										context,
										"friend_"
												+ chat.getMessages().get(
														position).getId()
												+ ".jpg",
										getString(R.string.url_avatar)
												+ chat.getMessages().get(
														position).getId());
					} catch (Exception e) {
						logoPerfil = null;
					}
				}
				avatar.setImageBitmap(UtilsBitmap.getRoundedCornerBitmap(context,
						logoPerfil, 0));
			} else if (chat.getMessages().get(position).getId().equals("0")) {
				// Rows from sender "0" are system notices, shown with text and date only.
				row = inflater.inflate(R.layout.chat_info, parent, false);
				TextView textLabel = (TextView) row.findViewById(R.id.text);
				textLabel.setText((chat.getMessages().get(position)).getMessage());

				TextView textdate = (TextView) row.findViewById(R.id.date);
				textdate.setText(
						(chat.getMessages().get(position))
								.getDate().substring(0,(chat.getMessages().get(position)).getDate().length()-3));
			} else {
				row = inflater.inflate(R.layout.chat_odd, parent, false);
				TextView textLabel = (TextView) row.findViewById(R.id.text);
				textLabel.setText((chat.getMessages().get(position)).getMessage());

				TextView textdate = (TextView) row.findViewById(R.id.date);
				textdate.setText(
						(chat.getMessages().get(position))
								.getDate().substring(0,(chat.getMessages().get(position)).getDate().length()-3));

				ImageView avatar = (ImageView) row.findViewById(R.id.user_img);
				Bitmap logoPerfil = null;
				if (chat.getMessages().get(position).getId().equals("0")) {
					logoPerfil = BitmapFactory.decodeResource(getResources(),R.drawable.unknown_user);
				} else {
					try {
						logoPerfil = UtilsBitmap
								.loadBitmap(
										context,
										"friend_"
												+ chat.getMessages().get(
														position).getId()
												+ ".jpg",
										getString(R.string.url_avatar)
												+ chat.getMessages().get(
														position).getId());
					} catch (Exception e) {
						logoPerfil = null;
					}
				}
				avatar.setImageBitmap(UtilsBitmap.getRoundedCornerBitmap(context,
						logoPerfil, 0));
			}

			return row;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items carry no ids; onMenuItemSelected tells them apart by their title text.
		menu.add(getString(R.string.write));
		menu.add(getString(R.string.msg_remove_flirt));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getTitle().toString().contains(getString(R.string.write))) {
			// Builds the same compose dialog as the write button in onCreate.
			dialogMsg = new Dialog(context, R.style.Theme_TransparentDlgTest);
			dialogMsg.setContentView(R.layout.new_message);
			dialogMsg.setCancelable(true);
			final EditText textmsg = (EditText) dialogMsg
					.findViewById(R.id.txtMessage);

			buttonmsg = (Button) dialogMsg.findViewById(R.id.buttonMessage);
			buttonmsg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					msgSend = textmsg.getText().toString();
					progressbarloading = (ProgressBar) dialogMsg
							.findViewById(R.id.progressbarloading);
					progressbarloading.setVisibility(View.VISIBLE);
					buttonmsg.setVisibility(View.GONE);
					SendMessage(dialogMsg);
				}
			});

			final TextView remainingtext = (TextView) dialogMsg
					.findViewById(R.id.remainingtext);
			final EditText message = (EditText) dialogMsg
					.findViewById(R.id.txtMessage);
			message.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					remainingtext.setText(getString(R.string.msg_remaining_characters)+ " "+String.valueOf(400 - message.length()));
				}
			});
			dialogMsg.show();

		} else if (item.getTitle().toString().contains(
				getString(R.string.msg_remove_flirt))) {
			// Confirmation dialog for removing the contact. It shows the contact's avatar, cached
			// as "ligue_<id>.jpg", with a cross drawn over it by setCrossFlirt.
			final Dialog dialog = new Dialog(context,
					R.style.Theme_TransparentDlgTest);
			dialog.setContentView(R.layout.newchat);
			dialog.setCancelable(true);

			TextView text = (TextView) dialog.findViewById(R.id.TextView01);
			text.setText(context.getString(R.string.msg_remove_flirt_1) + " "
					+ nick + " " + context.getString(R.string.msg_remove_flirt_2));

			ImageView img = (ImageView) dialog.findViewById(R.id.ImageView01);
			try {
				Bitmap avatarBitmap = UtilsBitmap
						.getRoundedCornerBitmap(
								context,
								UtilsBitmap
										.loadBitmap(context, "ligue_"
												+ id_ligue + ".jpg",getString(R.string.url_avatar)
												+ id_ligue),0);
				img.setImageBitmap(UtilsBitmap.setCrossFlirt(ChatWindow.this,
						avatarBitmap));
			} catch (Exception e) {
				// If the avatar cannot be loaded, the image keeps whatever the layout gives it and
				// the dialog still opens.
				e.printStackTrace();
			}

			Button ok = (Button) dialog.findViewById(R.id.Button01);
			ok.setText(context.getString(R.string.yes_iam_bored));
			// Posts action "delete_ligue". On success it stores tab 2 in preferences, broadcasts
			// the SETTAB and LOVE actions and closes the dialog; this activity itself stays open.
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					List<NameValuePair> arrayDelete = new ArrayList<NameValuePair>();
					arrayDelete.add(new BasicNameValuePair("nick", Preferences
							.getUser(mPrefs)));
					arrayDelete.add(new BasicNameValuePair("password",
							Preferences.getPassword(mPrefs)));
					arrayDelete
							.add(new BasicNameValuePair("accion", "delete_ligue"));
					arrayDelete
							.add(new BasicNameValuePair("id_ligue", id_ligue));

					new HttpConnection(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == HttpConnection.DID_ERROR) {
								throwInternetError((Exception) msg.obj);
							} else if (msg.what == HttpConnection.DID_SUCCEED) {
								Preferences.setTabToShow(PreferenceManager
										.getDefaultSharedPreferences(context),2);
								sendBroadcast(new Intent().setAction("com.gartanor.SETTAB"));

								sendBroadcast(new Intent()
										.setAction("com.gartanor.LOVE"));
								dialog.cancel();
							}
						}
					}).request(arrayDelete);
				}
			});
			Button cancel = (Button) dialog.findViewById(R.id.Button02);
			cancel.setText(context.getString(R.string.cancel));
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
		// Reports every item as handled, including titles that match neither branch.
		return true;
	}

	/**
	 * Ignores the exception's details and shows only a generic connection-error toast.
	 */
	public void throwInternetError(Exception e) {
		tostada(context.getString(R.string.msg_cool_internet_error));
	}

	public void tostada(String mensaje) {
		Toast exe = Toast.makeText(context, mensaje, Toast.LENGTH_SHORT);
		exe.show();
	}

	/**
	 * Posts action "lista_ligues" and stores the raw reply string through
	 * Preferences.setCacheFlirts. It is called when the chat fails to load, just before the screen
	 * closes.
	 */
	public void refreshFlirts() {

		List<NameValuePair> arrayPeopleNear = new ArrayList<NameValuePair>();
		arrayPeopleNear.add(new BasicNameValuePair("nick", Preferences
				.getUser(mPrefs)));
		arrayPeopleNear.add(new BasicNameValuePair("password", Preferences
				.getPassword(mPrefs)));
		arrayPeopleNear.add(new BasicNameValuePair("accion", "lista_ligues"));

		new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR) {
					throwInternetError((Exception) msg.obj);
				} else if (msg.what == HttpConnection.DID_SUCCEED) {
					final String response = (String) msg.obj;
					Preferences.setCacheFlirts(mPrefs, response);

				}
			}
		}).request(arrayPeopleNear);
	}
}
