/*
 * Builds a screen with one button for each entry in the themes string array, showing each name
 * with its first letter capitalized. Tapping a button lowercases its label again and compares it
 * with the stored current theme. Only when the theme changed does it save the new name and start
 * the widget update service with the new-widget flag, so the widget is redrawn in the new theme.
 * The back method closes the screen.
 */
package raldeto.soft.BATTERY;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Themes extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.themes);

	  TextView themesText = (TextView) findViewById(R.id.themesText);
	  themesText.setText(Html.fromHtml("<b>Themes</b>"));

	  String[] themes = getResources().getStringArray(R.array.themes);
	  ViewGroup themesButtons = (ViewGroup) findViewById(R.id.themesButtons);

	  for(int i=0; i<themes.length; i++) {
			Button button = new Button(this);
			// Each theme entry must be non-empty because its first character is read. Only the
			// display label is capitalized; the click handler lowercases it, so a lowercase entry
			// such as "classic" round-trips to the same stored value.
			button.setText(Character.toUpperCase(themes[i].charAt(0))+themes[i].substring(1));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String selectedTheme = ((String) (((Button) v).getText())).toLowerCase();
					SharedPreferences pref = getSharedPreferences(Widget.PREF_FILE, 0);
					
					// The default "" makes the first choice always count as a change. Choosing the
					// theme that is already active does nothing.
					if (!selectedTheme.equals(pref.getString(Widget.KEY_CUR_THEME, ""))) {
						SharedPreferences.Editor edit = pref.edit();
						edit.putString(Widget.KEY_CUR_THEME, selectedTheme);
						edit.commit();	
						Intent forceUpIntent = new Intent(Themes.this, Widget.UpdateService.class);
						// The new-widget flag makes buildUpdate redraw even when the battery level
						// has not changed since the last draw, which a theme switch needs.
						forceUpIntent.putExtra(Widget.EXTRA_NEW_WIDGET, true);		
						startService(forceUpIntent);
					}	
				}
			});
			themesButtons.addView(button);
		}
	}
	
	public void back(View view) {
		finish();
    }
}
