/*
 * Lists people from a Flirt list; the inner LoveAdapterView builds each row from the person's data
 * and pictures. Tapping a row's info area asks for confirmation, and a yes calls sendInvitation.
 * That method posts the stored credentials and the person's id through HttpConnection and reports
 * the answer in a Toast. LoveAdapterView is an inner, non-static class, so its listeners can reach
 * the adapter's c and sendInvitation.
 */
package com.gartanor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Flirt;
import com.gartanor.wall.WallActivity;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// Gente cerca para ligar: nick, distancia, frase, animal y semaforo
public class LoveAdapter extends BaseAdapter {
	private Context c;
	private List<Flirt> peopleList;

	public LoveAdapter(Context c, List<Flirt> peopleList) {
		this.c = c;
		this.peopleList = peopleList;
	}

	@Override
	public int getCount() {
		return peopleList.size();
	}

	@Override
	public Object getItem(int position) {
		return peopleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so a new LoveAdapterView is built for every call, and each
		// one is tied to this adapter instance.
		return new LoveAdapterView(c, peopleList.get(position));
	}

	class LoveAdapterView extends LinearLayout {

		public LoveAdapterView(Context context, final Flirt ligue) {
			super(context);
			setOrientation(HORIZONTAL);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.ligue_row, this);

			((TextView) view.findViewById(R.id.lblName)).setText(ligue.getNick());
			((TextView) view.findViewById(R.id.lblZona)).setText(ligue.getZona());
			((ScrollingTextView) view.findViewById(R.id.lblMensaje)).setText(ligue.getMensaje());
			((ImageView) view.findViewById(R.id.animal)).setImageBitmap(Preferences.loadPerfil(ligue.getPerfil(), context));
			((ImageView) view.findViewById(R.id.semaforo)).setImageBitmap(Preferences.loadSemaforo(ligue.getSemaforo(), context));
			// The three-argument DisplayImage passes an empty shape, so this avatar comes back
			// with rounded corners, unlike the gift and photo rows. The URL is url_avatar followed
			// by the person's id, cached as "friend_" + id + ".jpg".
			WallActivity.imageLoader.DisplayImage(context.getString(R.string.url_avatar) + ligue.getId(),
					(ImageView) view.findViewById(R.id.fotoLigue), "friend_" + ligue.getId() + ".jpg");

			// Only taps on the layoutinfo area open the dialog. ligue is final, so both the click
			// listener and the yes handler act on this row's person.
			view.findViewById(R.id.layoutinfo).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(c).setMessage(c.getString(R.string.msg_add_love) + " " + ligue.getNick() + "?")
							.setPositiveButton(c.getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Runs only after the user confirms with yes; cancel just
									// dismisses the dialog without sending anything.
									sendInvitation(ligue);
								}
							}).setNegativeButton(c.getString(R.string.cancel), null).show();
				}
			});
		}
	}

	/** Asks the person to flirt: the invitation reaches them as notification 07. */
	private void sendInvitation(Flirt ligue) {
		// Credentials come from the default SharedPreferences through Preferences. With no stored
		// login, both nick and password are sent as empty strings.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		List<NameValuePair> arrayInvite = new ArrayList<NameValuePair>();
		arrayInvite.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayInvite.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		// "accion" selects the server operation, and "id_ligue" carries the id of the person being
		// invited.
		arrayInvite.add(new BasicNameValuePair("accion", "peticionligar"));
		arrayInvite.add(new BasicNameValuePair("id_ligue", ligue.getId()));
		// new Handler() binds to the calling thread's looper. sendInvitation runs from a dialog
		// button on the main thread, so handleMessage and its Toasts run there too.
		new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Only DID_ERROR and DID_SUCCEED are handled; other message codes are ignored. On
				// success only the exact body "1" shows the invitation-sent message; any other
				// body, such as "0", shows the sending-error message.
				if (message.what == HttpConnection.DID_ERROR)
					Toast.makeText(c, c.getString(R.string.msg_cool_internet_error), Toast.LENGTH_SHORT).show();
				else if (message.what == HttpConnection.DID_SUCCEED)
					Toast.makeText(c, c.getString(((String) message.obj).equals("1") ? R.string.msg_invitation_love_sent
							: R.string.msg_error_sending_love), Toast.LENGTH_SHORT).show();
			}
		}).request(arrayInvite);
	}
}
