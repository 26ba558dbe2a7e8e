/*
 * Lets the user of a rooted device view and change a fixed list of system properties, held as
 * type, name and value in the prefs array that every method shares. At start a root shell is
 * tried, then values are loaded from four property files in turn, with later files overriding
 * earlier ones, and six entries are replaced by live getprop output. The list adapter draws each
 * entry as a checkbox row or a text row, and a tap either toggles the value or opens an edit
 * dialog. Menu actions push values with setprop, write them to /data/local.prop through su and
 * busybox, delete that file, revert by rereading the files, or reboot.
 */
package com.quarotro.bladebuddy;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarotro.lm.LicenceManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * BladeBuddy:  Android build.prop tuning app:
 * <p/>
 * - Editor for build.prop variables
 * - Saves to /data/local.prop, thereby protecting your original build.prop
 */

public class BladeBuddy extends ListActivity {

    // types: 0 = 1/0 toggle, 1 = true/false toggle, 2 = number, 3 = text
    private PreferenceSetting[] prefs = {
            new PreferenceSetting(0, "debug.sf.hw", "1"),
            new PreferenceSetting(0, "debug.sf.nobootanimation", "0"),

            new PreferenceSetting(1, "media.stagefright.enable-player", "false"),
            new PreferenceSetting(1, "media.stagefright.enable-meta", "false"),
            new PreferenceSetting(1, "media.stagefright.enable-scan", "false"),
            new PreferenceSetting(1, "media.stagefright.enable-http", "false"),
            new PreferenceSetting(0, "ro.camera.sound.forced", "0"),

            new PreferenceSetting(2, "ro.sf.lcd_density", "240"),
            new PreferenceSetting(2, "wifi.supplicant_scan_interval", "15"),
            new PreferenceSetting(2, "qemu.sf.lcd_density", "240"),

            new PreferenceSetting(3, "dalvik.vm.heapsize", "24m"),
            new PreferenceSetting(3, "dalvik.vm.heapstartsize", "5m"),
            new PreferenceSetting(3, "dalvik.vm.heapgrowthlimit", "12m"),
    };

    /**
     * Fixed when the object is built, since prefs is declared above it and initialised first;
     * every loop over prefs is bounded by this count.
     */
    private int numPrefs = prefs.length;
    /**
     * Created in onCreate before any read; each method that changes a value calls
     * notifyDataSetChanged on it so the list redraws.
     */
    private PreferenceSettingAdapter prefs_adapter;
    /**
     * Created in onCreate; its use count decides whether the save hint appears at start, and
     * writeBuildProp raises it.
     */
    private LicenceManager lm;


    // READ FROM A SYSTEM PROPERTY
    private String readProp(String prop) {
        // Returned unchanged if exec or reading throws, so callers get this text rather than an
        // exception; otherwise it holds the first output line.
        String retval = "error";
        try {
            // Runs getprop directly rather than through a shell and keeps only the first line of
            // its output.
            Process p = Runtime.getRuntime().exec("getprop " + prop + " \n");
            DataInputStream in = new DataInputStream(p.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            retval = br.readLine();
            br.close();
            in.close();

        } catch (Exception e) {
            toastMessage("Error on readProp");
        }

        return retval;
    }

    // CREATE THE UI
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CHECK FOR ROOT
        boolean root = false;
        try {
            // Opens a root shell and feeds it commands; any exit code other than 255 after waitFor
            // counts as root, while an exec failure or an interruption leaves root false.
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // Mode 644 makes build.prop readable by all, so readBuildProp can open it from the
            // app's own process.
            os.writeBytes("chmod 644 /system/build.prop\n");
            os.writeBytes("exit\n");

            // Close the terminal
            os.flush();
            // The flush above pushes the buffered commands, including exit, to the shell; without
            // it they might never reach the shell and waitFor could block.
            try {
                p.waitFor();
                if (p.exitValue() != 255) root = true;
            } catch (InterruptedException e) {
                toastMessage("Interrupted Exception: not root?");
            }
        } catch (IOException e) {
            toastMessage("IO Exception: not root?");
        }

        // Without root the user is told and the activity is asked to finish, but the rest of
        // onCreate still runs in this call.
        if (!root) {
            Context context = getApplicationContext();
            CharSequence text = "Error: this app needs root privileges to work. Root not available so closing app.";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            finish();
        }

        // SET THE LIST UI ADAPTER
        prefs_adapter = new PreferenceSettingAdapter(this,
                R.layout.row,
                prefs
        );
        // The adapter must exist before the two reads below, since both call notifyDataSetChanged
        // on it.
        setListAdapter(prefs_adapter);

        // READ ALL THE BUILD.PROPS
        readAllBuildProps();

        // READ FROM the getprop command where needed, and use that instead!
        overrideWithGetProp();

        // SET THE MAIN LAYOUT AND SETUP THE LICENSE MANAGER
        setContentView(R.layout.main);
        lm = new LicenceManager(getBaseContext());

        // The save hint shows only while the use count is below 2, so it stops appearing once
        // settings have been saved twice.
        if (lm.numUses < 2) {
            toastMessage("Press Menu->Save to save settings!");
        }

    }

    // READ INFO FROM THE SYSTEM FILES (but beware of "hardcoding-in" system-defaults when build.prop is blank)
    private void readAllBuildProps() {

        // the file to be read second overrides the first data
        readBuildProp("/default.prop");
        readBuildProp("/system/build.prop");
        readBuildProp("/system/default.prop");
        // /data/local.prop is read last, so values saved by writeBuildProp win over the system
        // files; for example 240 in build.prop and 200 in local.prop ends as 200. A missing file
        // is skipped and leaves earlier values in place.
        readBuildProp("/data/local.prop");

        prefs_adapter.notifyDataSetChanged();
    }

    // READ THE LIVE VALUES OF SELECTED PROPERTIES FROM getprop
    private void overrideWithGetProp() {
        String live = "";
        for (int i = 0; i < numPrefs; i++) {
            // The regex matches any name containing vm, which picks up the three dalvik.vm
            // entries; the other three names are listed outright, so six entries take their value
            // from the running system.
            if ((prefs[i].name.matches(".*vm.*"))
                    ||
                    (prefs[i].name.equals("wifi.supplicant_scan_interval"))
                    ||
                    (prefs[i].name.equals("qemu.sf.lcd_density"))
                    ||
                    (prefs[i].name.equals("debug.sf.hw"))
                    ) {
                live = readProp(prefs[i].name);
                // An empty live value keeps whatever the files gave.
                if (!live.equals("")) prefs[i].value = live;
            }
        }
        prefs_adapter.notifyDataSetChanged();
    }


    // APPLY THE SETTINGS IN RAM WITH setprop
    private void applyBySetProp() {
        try {
            // All setprop commands go to one su shell and end with exit, so the shell finishes and
            // waitFor can return.
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            for (int i = 0; i < numPrefs; i++) {
                // Entries with an empty value are skipped. Each value is wrapped in single quotes,
                // with every inner quote closed, escaped and reopened, so it's is sent as
                // 'it'\''s'; the name is written unquoted.
                if (!prefs[i].value.equals(""))
                    // quote the value so the shell takes it literally
                    os.writeBytes("setprop " + prefs[i].name + " '" + prefs[i].value.replace("'", "'\\''") + "'\n");
            }
            os.writeBytes("exit\n");

            // Close the terminal
            os.flush();
            try {
                p.waitFor();
                // Success is reported only for an exit code other than 255; a 255 exit shows
                // nothing.
                if (p.exitValue() != 255) {
                    toastMessage("Updated in RAM!");
                }
            } catch (Exception e) {
                toastMessage("Exception2: not root?");
            }
        } catch (Exception e) {
            toastMessage("Exception: not root?");
        }
    }

    // WHEN AN ITEM IS SELECTED FROM THE LIST VIEW, SHOW THE APPROPRIATE UI
    @Override
    protected void onListItemClick(final ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        final int firstPosition = lv.getFirstVisiblePosition();
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible one: at position 10 with row 7 at the top, child 3 is the clicked row.
        int wantedChild = position - firstPosition;

        View wantedView = lv.getChildAt(wantedChild);
        // CHECK WHICH ITEM WAS CLICKED
        final PreferenceSetting o = prefs[position];
        if (o != null) {
            switch (o.type) {
                case 0:
                case 1:
                    // Clicking the row's checkbox runs the listener getView attached to it, which
                    // toggles the value and refreshes the list.
                    CheckBox chk = (CheckBox) wantedView.findViewById(R.id.checkbox);
                    chk.performClick();
                    break;

                case 2: {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    final EditText input = new EditText(this);
                    // Number entries get a numeric keyboard; type 3 below uses the same dialog
                    // without this restriction.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setText(o.value.toCharArray(), 0, o.value.length());
                    alert.setMessage("Change Value");
                    alert.setView(input);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String value = input.getText().toString().trim();
                            // The trimmed text is stored as is; an empty entry leaves the value
                            // empty, so it shows as none set, is skipped by setprop and is written
                            // as a bare name= line.
                            o.value = value;
                            prefs_adapter.notifyDataSetChanged();
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling leaves o.value unchanged.
                            dialog.cancel();
                        }
                    });

                    alert.show();
                    break;
                }

                case 3: {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    final EditText input = new EditText(this);
                    // Free text such as 24m for the heap sizes is stored without further checks.
                    input.setText(o.value.toCharArray(), 0, o.value.length());
                    alert.setMessage("Change Value");
                    alert.setView(input);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String value = input.getText().toString().trim();
                            o.value = value;
                            prefs_adapter.notifyDataSetChanged();
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                    break;
                }
            }
        }

    }

    // CUSTOM ARRAY ADAPTER TO RENDER THE UI
    private class PreferenceSettingAdapter extends ArrayAdapter<PreferenceSetting>
    {

        /**
         * The same array object as the activity's prefs, so edits through either reference are
         * seen by the other.
         */
        private PreferenceSetting[] prefs;

        public PreferenceSettingAdapter(Context context, int textViewResourceId, PreferenceSetting[] items) {
            super(context, textViewResourceId, items);
            this.prefs = items;
        }


        @Override
        public int getItemViewType(int position) {
            PreferenceSetting o = prefs[position];
            // The row type is the setting's own type, so a recycled convertView comes from a row
            // of the same type and its holder has the fields that type needs.
            return o.type;
        }

        @Override
        public int getViewTypeCount() {
            // Every value returned by getItemViewType must stay below this count; 900 covers types
            // 0 to 3 and the sponsor type 100.
            return 900;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final PreferenceSetting o = prefs[position];
            ViewHolder holder;
            // A row is inflated only when no recycled view is given; the holder caches its child
            // views in the tag so later binds skip findViewById.
            if (v == null) {
                holder = new ViewHolder();
                switch (o.type) {
                    case 0:
                        // Both toggle types use the checkbox row; number and text types use the
                        // plain row without a checkbox.
                        v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_checkbox, null);
                        holder.chk = (CheckBox) v.findViewById(R.id.checkbox);
                        holder.tt = (TextView) v.findViewById(R.id.toptext);
                        holder.bt = (TextView) v.findViewById(R.id.bottomtext);
                        v.setTag(holder);
                        break;
                    case 1:
                        v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_checkbox, null);
                        holder.chk = (CheckBox) v.findViewById(R.id.checkbox);
                        holder.tt = (TextView) v.findViewById(R.id.toptext);
                        holder.bt = (TextView) v.findViewById(R.id.bottomtext);
                        v.setTag(holder);
                        break;
                    case 2: // number
                        v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row, null);
                        holder.tt = (TextView) v.findViewById(R.id.toptext);
                        holder.bt = (TextView) v.findViewById(R.id.bottomtext);
                        v.setTag(holder);
                        break;
                    case 3: // string
                        v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row, null);
                        holder.tt = (TextView) v.findViewById(R.id.toptext);
                        holder.bt = (TextView) v.findViewById(R.id.bottomtext);
                        v.setTag(holder);
                        break;
                    // Types 100 and above get the highlight row, and only its top text is looked
                    // up, so bt and chk stay null for them.
                    case 100:
                        v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_highlight, null);
                        holder.tt = (TextView) v.findViewById(R.id.toptext);
                        v.setTag(holder);
                        break;
                    default:
                        v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_highlight, null);
                        holder.tt = (TextView) v.findViewById(R.id.toptext);
                        v.setTag(holder);
                        break;
                }

            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The branches below touch bt and chk, which only setting rows have; sponsor rows take
            // the other branch.
            if (o.type < 100) {

                holder.tt.setText(o.name);
                if (o.value.equals("")) {
                    holder.bt.setText("Value: (none set)");
                } else {
                    holder.bt.setText("Value: " + o.value);
                }


                switch (o.type) {
                    case 0: // 1/0
                        // Only the exact string 1 shows as checked; any other value, including
                        // empty, shows unchecked, and a click then goes through toggleOneZero.
                        if (o.value.equals("1")) {
                            holder.chk.setChecked(true);
                        } else {
                            holder.chk.setChecked(false);
                        }
                        // The listener is replaced on every bind, otherwise a recycled checkbox
                        // would still toggle the setting of the row it last showed.
                        holder.chk.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                o.toggleOneZero();
                                prefs_adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    case 1: // true/false
                        // Only the exact lower-case true shows as checked.
                        if (o.value.equals("true")) {
                            holder.chk.setChecked(true);
                        } else {
                            holder.chk.setChecked(false);
                        }
                        holder.chk.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                o.toggleTrueFalse();
                                prefs_adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    case 2: // number
                        break;
                    case 3: // string
                        break;
                }
            } else if (o.type >= 100) { // sponsor row
                // Sponsor rows show a fixed string resource in place of a setting.
                holder.tt.setText(getString(R.string.sponsor_2));
            }


            return v;
        }

    }

    // A CONVENIENCE CLASS FOR LAYOUT
    public static class ViewHolder {
        /**
         * Checkbox of the toggle rows; null for number, text and sponsor rows.
         */
        public CheckBox chk;
        /**
         * Top line, showing the setting name or the sponsor text.
         */
        public TextView tt;
        /**
         * Bottom line, showing the value; not set for sponsor rows.
         */
        public TextView bt;
        public ImageView img;
    }

    // AN ALIAS FOR MAKE TEXT TOAST
    private void toastMessage(String message) {
        // Every message uses the application context and the long duration.
        Context context = getApplicationContext();
        CharSequence text = message;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    // READ AND PARSE THE BUILD PROPERTIES
    private int parseBuildPropLine(String s) {
        // LINE LOOKS LIKE :  wifi.interface=wlan0 ; #
        StringTokenizer st = new StringTokenizer(s, "=");
        // Splitting on = and accepting exactly two tokens keeps plain name=value lines; a line
        // with no =, one with an empty value such as name=, or one like a=b=c is ignored.
        int tokenCount = st.countTokens(), idx = 0;
        String[] buffer = new String[5];
        if (tokenCount == 2) {
            buffer[idx++] = st.nextToken();
            buffer[idx++] = st.nextToken();
            // now update the data structure if it matches the one of interest
            for (int i = 0; i < numPrefs; i++) {
                // Example: ro.sf.lcd_density=240 splits into ro.sf.lcd_density and 240, matches
                // that entry and sets its value to 240. Nothing is trimmed, so spaces around =
                // stay in the name and miss the match, and a trailing comment stays in the value.
                if (buffer[0].equals(prefs[i].name)) {
                    // references counts the accepted lines that named this entry since the last
                    // reset; the 1 returned on a repeat is ignored by readBuildProp.
                    prefs[i].references += 1;
                    prefs[i].value = buffer[1];
                    if (prefs[i].references > 1) return 1;
                }
            }
        }
        return 0;
    }

    // READ AND PARSE SYSTEM BUILD PROPERTIES
    private void readBuildProp(String filename) {
        try {
            FileInputStream fstream = new FileInputStream(filename);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                // Each line is parsed on its own, so a later line for the same name overrides an
                // earlier one within a file, just as later files override earlier ones.
                parseBuildPropLine(strLine);
            }
            // Closing the data stream also closes the file stream beneath it.
            in.close();
        } catch (Exception e) {
            // missing or unreadable files are skipped silently
        }
    }

    // WRITE SETTINGS BACK TO BUILD PROPERTIES
    private void writeBuildProp() {
        String FILENAME = "local.prop";
        // The file is first written to the app's private files directory, which needs no root, and
        // then copied into this directory by a root shell.
        String OUTDIR = "/data/";

        // The use count rises on every save attempt, before the write and whether or not it
        // succeeds.
        lm.incrementNumUses();

        try {
            FileOutputStream out = openFileOutput(FILENAME, Context.MODE_PRIVATE);
            for (int j = 0; j < numPrefs; j++) {
                // Only setting rows, of types below 100, are written, one name=value line each in
                // array order.
                if (prefs[j].type < 100) {
                    out.write(prefs[j].name.getBytes());
                    out.write('=');
                    // getBytes encodes with the platform default charset.
                    out.write(prefs[j].value.getBytes());
                    out.write('\n');
                    prefs[j].references = -1;
                }
            }
            out.close();
        } catch (Exception e) { // catches FileNotFoundException also
            toastMessage("Exception!");
        }

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // The old file is removed before the copy and the copy is given mode 644 so all can
            // read it; the shell reads these as separate lines, so a failing command does not stop
            // the next one.
            os.writeBytes("busybox rm /data/local.prop\n");
            // getFilesDir is the directory openFileOutput wrote into, so this copies the file just
            // closed.
            os.writeBytes("busybox cp " + BladeBuddy.this.getFilesDir().toString() + "/" + FILENAME + " " + OUTDIR + "\n");
            os.writeBytes("busybox chmod 644 " + OUTDIR + FILENAME + "\n");
            os.writeBytes("exit\n");

            // Close the terminal
            os.flush();
            try {
                p.waitFor();
                // The written message appears only for an exit code other than 255.
                if (p.exitValue() != 255) {
                    toastMessage(
                            OUTDIR
                                    + FILENAME
                                    + " written!\n\nNote: some settings require a reboot to take effect."
                    );
                }
            } catch (InterruptedException e) {
                toastMessage("Interrupted Exception: not root?");
            }
        } catch (Exception e) {
            toastMessage("IO Exception: not root?");
        }
    }


    // INFLATE THE OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menu_inflater = getMenuInflater();
        // The items inflated here carry the ids that onOptionsItemSelected switches on.
        menu_inflater.inflate(R.menu.bbmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // One builder per menu press; each case sets its own message and buttons and shows one
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.ID_ABOUT:
                // get version number...
                String version = "unknown";
                try {
                    // versionName comes from the package manager; it stays unknown if the lookup
                    // fails.
                    version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                // With cancelling turned off, the dialog closes only through OK.
                builder.setMessage(getString(R.string.about_msg))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("About " + getString(R.string.app_name) + "\nVersion: " + version);
                alert.setIcon(R.drawable.icon);
                alert.show();
                handled = true;
                break;

            case R.id.ID_HELP:
                builder.setMessage(getString(R.string.about_instructions))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert2 = builder.create();
                alert2.setTitle("Instructions");
                alert2.setIcon(android.R.drawable.ic_dialog_info);
                alert2.show();
                handled = true;
                break;

            case R.id.ID_DELETE:
                builder.setMessage("Delete your custom changes saved in /data/local.prop?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The file is deleted first, and deleteLocalProp waits for its
                                // shell, so the reread in revertToSaved no longer sees the saved
                                // values and falls back to the system files.
                                deleteLocalProp();
                                revertToSaved();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Context context = getApplicationContext();
                                CharSequence text = "Delete cancelled.";
                                int duration = Toast.LENGTH_SHORT;

                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        });
                AlertDialog alert3 = builder.create();
                handled = true;
                alert3.setTitle("Delete changes?");
                alert3.setIcon(android.R.drawable.ic_dialog_alert);
                alert3.show();
                break;

            case R.id.ID_SAVE:
                builder.setMessage("Write changes to disk? (Changes persist after reboot)")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Values are set in RAM first and then written to local.prop, so
                                // they apply now and again after a reboot.
                                applyBySetProp();
                                writeBuildProp();
                            }
                        })
                        .setNeutralButton("Yes (reboot)", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                applyBySetProp();
                                writeBuildProp();
                                // The reboot runs only after both steps above have returned.
                                reboot("reboot");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Context context = getApplicationContext();
                                CharSequence text = "Save cancelled.";
                                int duration = Toast.LENGTH_SHORT;

                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        });
                AlertDialog alert4 = builder.create();
                handled = true;
                alert4.setTitle("Save changes?");
                alert4.setIcon(android.R.drawable.ic_dialog_alert);
                alert4.show();
                break;
            case R.id.ID_APPLY:
                builder.setMessage("Apply changes in RAM?\n(Changes do not persist after reboot)")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                applyBySetProp();
                            }
                        })
                        .setNeutralButton("Yes (restart UI)", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Values are set first; then the reboot helper is reused to run a
                                // command that kills system_server, which restarts the UI.
                                applyBySetProp();
                                // restart the UI by killing system_server
                                reboot("busybox pkill system_server");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Context context = getApplicationContext();
                                CharSequence text = "Cancelled.";
                                int duration = Toast.LENGTH_SHORT;

                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        });
                AlertDialog alert5 = builder.create();
                handled = true;
                alert5.setTitle("Save changes?");
                alert5.setIcon(android.R.drawable.ic_dialog_alert);
                alert5.show();
                break;

            case R.id.ID_REVERT:
                builder.setMessage("Revert to last saved values?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Values are reloaded from the files only; the getprop overrides
                                // applied in onCreate are not repeated, so those six entries show
                                // file values.
                                revertToSaved();
                                toastMessage("Reverted to saved settings.");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Context context = getApplicationContext();
                                CharSequence text = "Cancelled.";
                                int duration = Toast.LENGTH_SHORT;

                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        });
                AlertDialog alert6 = builder.create();
                handled = true;
                alert6.setTitle("Save changes?");
                alert6.setIcon(android.R.drawable.ic_dialog_alert);
                alert6.show();
                break;

            default:
                // Unknown ids go to the superclass, whose result becomes the return value.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    // REVERT TO WHATEVER IS IN THE BUILD.PROPS
    private void revertToSaved() {
        for (int i = 0; i < numPrefs; i++) {
            // clear old values so that only what is read back from the files remains
            prefs[i].value = "";
            // Values and reference counts are cleared first, so an entry missing from every file
            // ends empty rather than keeping an unsaved edit.
            prefs[i].references = 0;
        }
        readAllBuildProps();
    }

    private void deleteLocalProp() {

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // Removal is sent both as plain rm and through busybox, and sync then flushes the
            // change to storage before exit.
            os.writeBytes("rm /data/local.prop\n");
            os.writeBytes("busybox rm /data/local.prop\n");
            os.writeBytes("sync\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
                p.waitFor();
                if (p.exitValue() != 255) {
                    toastMessage("Deleted.");
                }
            } catch (InterruptedException e) {
                toastMessage("Interrupted Exception: not root?");
            }
        } catch (Exception e) {
            toastMessage("IO Exception: not root?");
        }
    }

    private void reboot(String command) {

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("sync\n");
            // The given command runs after sync, so pending writes such as a freshly copied
            // local.prop reach storage first.
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
                synchronized (p) {
                    // Instead of waitFor, the thread waits on the Process object's monitor for at
                    // most 3000 ms, which Object.wait requires to be held, so a command that never
                    // lets the shell exit blocks only briefly; if the shell is still running
                    // afterwards, exitValue throws and the outer catch shows its message.
                    p.wait(3000);
                }
                if (p.exitValue() == 255) {
                    toastMessage("Error on reboot!");
                }
            } catch (InterruptedException e) {
                toastMessage("Interrupted Exception: not root?");
            }
        } catch (Exception e) {
            toastMessage("IO Exception: not root?");
        }
    }

}
