package com.jalronix.android.SMSGames;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Help screen that shows either a list of buttons for one menu column or the text of one entry.
 * The navigation path is kept in sousmenu.
 */
public class HelpActivity extends Activity
{
	private Context context;
	private LinearLayout layout;
	private Button butret;
	private Animation animation;
	private TextView texttitre;
	private ScrollView scroll;
	private String aide;

	// Choix du sous menu aide
	private int sousmenu = 0;
	/**
	 * Game index passed in the "help" extra, or -1 when the screen is opened normally. Any other
	 * value makes Back close the screen.
	 */
	private int raccourci = -1;

	/**
	 * Column 0 is the main menu, column 2 holds the entries reached from row 1, and column 4 those
	 * reached from row 3. Columns 1 and 3 stay null.
	 */
	private String[][] title = new String[6][5]; // [menu][sous-menu]
	private String[][] content = new String[6][5]; // [menu][sous-menu]

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		// On récupère les éléments de la vue
		texttitre = (TextView) this.findViewById(R.id.texttitrehelp);
		butret = (Button) this.findViewById(R.id.buttonretourhelp);
		layout = (LinearLayout) findViewById(R.id.linearLayoutHelp);
		scroll = (ScrollView) findViewById(R.id.scrollViewhelp);
		context = this;

		aide = context.getString(R.string.Aide);
		title[0][0] = context.getString(R.string.general);
		title[1][0] = context.getString(R.string.jeux);
		title[2][0] = context.getString(R.string.Save);
		title[3][0] = context.getString(R.string.problems);
		title[4][0] = context.getString(R.string.helpinfos);
		title[5][0] = context.getString(R.string.precversions);

		content[0][0] = context.getString(R.string.generalhelp);
		// This marker makes displayhelp open column id + 1 as a submenu instead of showing it as
		// text.
		content[1][0] = "sous-menu";
		content[2][0] = context.getString(R.string.savehelp);
		content[3][0] = "sous-menu";
		content[4][0] = context.getString(R.string.about);
		content[5][0] = context.getString(R.string.precversionshelp);

		title[0][2] = "Tic-Tac-Toe";
		title[1][2] = context.getString(R.string.rwg);
		title[2][2] = context.getString(R.string.inarow);
		title[3][2] = context.getString(R.string.bas);
		title[4][2] = context.getString(R.string.che);
		title[5][2] = "Memory";

		content[0][2] = context.getString(R.string.Tictactoehelp);
		content[1][2] = context.getString(R.string.rwghelp);
		content[2][2] = context.getString(R.string.inarowhelp);
		content[3][2] = context.getString(R.string.bashelp);
		content[4][2] = context.getString(R.string.Chehelp);
		content[5][2] = context.getString(R.string.memhelp);

		title[0][4] = context.getString(R.string.general);
		title[1][4] = "GO SMS";
		title[2][4] = "Handcent";

		content[0][4] = context.getString(R.string.problemshelp);
		content[1][4] = context.getString(R.string.gosmshelp);
		content[2][4] = context.getString(R.string.handcenthelp);

		// Animation
		animation = AnimationUtils.loadAnimation(this, R.anim.animtest);

		// Si l'on désire afficher une aide venant d'un menu?
		Bundle objetbunble = this.getIntent().getExtras();
		if (objetbunble != null && objetbunble.containsKey("help"))
		{
			// On affiche le sous menu désiré
			raccourci = this.getIntent().getIntExtra("help", 0);
			// The path is built as if the games submenu had been opened from the main menu, so the
			// title shows both levels.
			sousmenu = 2;
			// raccourci is zero-based and must be 0 to 5 to index column 2. sousmenu then becomes
			// 21 to 26.
			displayhelp(raccourci + 1, 2);

		}
		else
			listenerbouton(0);

		butret.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Si l'on est dans une sous categorie, on revient en
				// arriere a la categorie principale
				if (sousmenu == 0 || raccourci != -1)
					finish();
				else
				// sinon on revient en arriere
				{
					// sousmenu holds the path as decimal digits, e.g. 23 is entry 3 of submenu 2.
					// Dividing by 10 drops the last digit and returns to submenu 2. It is never
					// 10, since ids start at 1.
					if (sousmenu > 10)
					{
						sousmenu = sousmenu / 10;
						texttitre.setText(aide + " / " + title[sousmenu - 1][0]);
					}
					else
					{
						// A single digit means text opened from the main menu, so the main list is
						// shown again.
						sousmenu = 0;
						texttitre.setText(aide);
					}
					listenerbouton(sousmenu);
				}
			}
		});
	}

	/** Affichage des boutons pour faire apparaitre les sous menus */
	private void listenerbouton(final int sm)
	{
		int textsizeint = 22;
		layout.removeAllViews();
		scroll.fullScroll(View.FOCUS_UP);
		Log.d("sm", String.valueOf(sm));
		// Columns 0 and 2 have six entries, column 4 only three. The count must match the filled
		// entries of the column.
		int lenth = 6;
		if (sm == 4)
			lenth = 3;
		for (int i = 0; i < lenth; i++)
		{
			// Creation des boutons
			final Button but = new Button(context);
			but.setText(title[i][sm]);
			but.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			but.setTextColor(getResources().getColor(R.color.beige));
			but.setTextSize(textsizeint);
			// Ids passed to displayhelp are one-based, and it subtracts 1 to index the row.
			final int temp = i + 1;

			// Listener
			but.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					displayhelp(temp, sm);
				}
			});

			layout.addView(but);
			but.startAnimation(animation);

			// Création d'espace inter-boutons
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
			View v = new View(context);
			v.setLayoutParams(param);
			// Application d'un fond beige
			v.setBackgroundResource(R.color.beige);
			// Ajout d'un View de séparation inter-boutons
			layout.addView(v);
			layout.startAnimation(animation);
		}
	}

	/** Affichage du texte de l'aide ou affichage d'un sous menu */
	private void displayhelp(int id, int sm)
	{
		// On regarde si on a un sous menu
		if (content[id - 1][sm].contentEquals("sous-menu"))
		{
			// On emet les boutons associés
			sousmenu = sousmenu * 10 + id;
			// Here sousmenu is a single digit equal to id, so this is the main-menu title of the
			// opened submenu.
			texttitre.setText(aide + " / " + title[sousmenu - 1][0]);
			listenerbouton(sousmenu);
		}
		else
		// sinon, on affiche l'aide
		{
			scroll.fullScroll(View.FOCUS_UP);
			sousmenu = sousmenu * 10 + id;
			// Below 10 means the text was opened from the main menu. Otherwise sm names the
			// submenu, and its main-menu title is prefixed.
			if (sousmenu < 10)
				texttitre.setText(aide + " / " + title[id - 1][sm]);
			else
				texttitre.setText(aide + " / " + title[sm - 1][0] + " / "
						+ title[id - 1][sm]);

			layout.removeAllViews();

			// Creation du texte
			TextView text = new TextView(context);

			text.setText(content[id - 1][sm]);
			text.setTextColor(getResources().getColor(R.color.beige));
			text.setTextSize(20);
			text.setAutoLinkMask(Linkify.ALL);
			Linkify.addLinks(text, Linkify.ALL);
			text.setPadding(5, 5, 5, 5);

			layout.addView(text);
			layout.startAnimation(animation);
		}
	}

	/** gestion du retour arriere */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Same logic as the Back button listener in onCreate, so both must change together.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Si l'on est dans une sous categorie, on revient en
			// arriere a la categorie principale
			if (sousmenu == 0 || raccourci != -1)
				finish();
			else
			// sinon on revient en arriere
			{
				if (sousmenu > 10)
				{
					sousmenu = sousmenu / 10;
					texttitre.setText(aide + " / " + title[sousmenu - 1][0]);
				}
				else
				{
					sousmenu = 0;
					texttitre.setText(aide);
				}
				listenerbouton(sousmenu);
			}

		}
		return true; // les autres touches sont ignorées

	}
}
