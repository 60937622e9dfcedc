/*
 * Lets subclass activities ask the user for one phone number from the device contacts, delivered
 * to a ContactSelectionListener. pickContact or pickContactWith stores the listener, then
 * requestContactsPermission either goes straight to launchPicker or first shows an explanation
 * dialog and asks for READ_CONTACTS through permissionLauncher. launchPicker uses the
 * "custom_contact_list" config to open either the system phone picker or a bottom sheet list. The
 * sheet is filled from a JSON cache kept in preferences under "contact_list", or, when that is
 * empty, by ContactLoader, which reads the contacts in the background and saves them. On both
 * paths the number is reduced to digits and dots and, unless turned off, encrypted through the
 * session before it reaches the listener.
 */
package com.w38s;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import checkout.PrivacyPolicyDialog;
import checkout.TermsOfServiceDialog;

import adapters.ContactListAdapter;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.ContactItem;
import config.SettingsProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactPickerActivity extends BaseActivity {

  /**
   * Produces one ContactItem per distinct formatted number of each contact, and uses the number as
   * the item id. Example: one contact holding "+62 812" and "62812" yields a single item "62812";
   * the same number under two different contacts yields two items.
   */
  public static class ContactLoader extends AsyncTask<Void, Void, ArrayList<ContactItem>> {

    /**
     * formatPhone runs on the background thread for each raw number, and onContactsLoaded runs on
     * the main thread with the sorted list.
     */
    public interface ContactLoadCallback {

      void onContactsLoaded(ArrayList<ContactItem> contacts);

      String formatPhone(String phone);
    }


    private final Context context;
    private final ContactLoadCallback callback;


    public ContactLoader(Context context, ContactLoadCallback callback) {
      this.context = context;
      this.callback = callback;
    }


    @Override
    protected ArrayList<ContactItem> doInBackground(Void... voids) {
      ArrayList<ContactItem> contacts = new ArrayList<>();

      ContentResolver resolver = context.getContentResolver();
      Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
      // A null cursor is treated as zero rows, so the loop is skipped and an empty list is
      // returned.
      if ((contactCursor != null ? contactCursor.getCount() : 0) > 0) {
        while (contactCursor.moveToNext()) {
          String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
          String contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
          String contactPhotoUri = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

          // Only contacts flagged with a phone number trigger the per-contact phone query, saving
          // one query for each contact without numbers.
          if (contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            // fetch all phone numbers for this contact
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
            // Deduplication is per contact only, since this list is recreated for each contact
            // row.
            List<String> addedPhones = new ArrayList<>();
            if (phoneCursor != null) {
              while (phoneCursor.moveToNext()) {
                String phone = callback.formatPhone(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                // ensure uniqueness of phone numbers per contact
                if (!addedPhones.contains(phone)) {
                  addedPhones.add(phone);
                  contacts.add(new ContactItem().setId(phone).setName(contactName).setPhone(phone).setPhoto(contactPhotoUri));
                }
              }
              phoneCursor.close();
            }
          }
        }
      }
      if (contactCursor != null) {
        contactCursor.close();
      }

      return contacts;
    }


    @Override
    protected void onPostExecute(ArrayList<ContactItem> contacts) {
      super.onPostExecute(contacts);

      // sort contacts by name A-Z
      Collections.sort(contacts, (o1, o2) -> o1.getName().compareTo(o2.getName()));

      // pass the list back to the activity via callback (it will save into preferences)
      callback.onContactsLoaded(contacts);
    }
  }


  /**
   * The sheet shown most recently; a tap on a contact dismisses it.
   */
  private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog;

  private SettingsProvider.ContactsSettings settings;

  /**
   * Set by pickContact or pickContactWith and replaced on each call; both picker paths deliver
   * results to it and do nothing while it is null.
   */
  private ContactSelectionListener callback;

  /**
   * In-memory copy of the contact cache, filled from preferences by loadSavedContacts or from
   * ContactLoader.
   */
  protected ArrayList<ContactItem> contacts;

  /**
   * Defaults to true, so numbers are encrypted unless a subclass turns this off.
   */
  private boolean encryptEnabled = true;

  private ActivityResultLauncher<Intent> pickContactLauncher;

  private ActivityResultLauncher<String> permissionLauncher;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    settings = prefs.getSettingsProvider().getContactsSettings();
    contacts = new ArrayList<>();

    // Handles the system picker result; the last path segment of the returned URI is used as the
    // Phone _ID, and only the first matching row is read.
    pickContactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && callback != null && result.getData() != null) {
              Uri uri = result.getData().getData();
              if (uri != null) {
                String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI };
                Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[] { uri.getLastPathSegment() }, null);
                if (phoneCursor != null) {
                  if (phoneCursor.getCount() > 0) {
                    phoneCursor.moveToFirst();
                    // Normalized here and encrypted at the hand-off below, matching the
                    // bottom-sheet path, which receives numbers already normalized by the loader.
                    String cNumber = normalizePhone(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    String cName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String cPhoto = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    callback.onContactSelected(encryptIfEnabled(cNumber), cName, cPhoto);
                  }
                  phoneCursor.close();
                }
              }
            }
    });

    // When the permission is granted, the picker opens at once. When it is refused, a dialog
    // appears only if the configured denial message is non-empty; otherwise nothing is shown.
    permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
              launchPicker();
            } else {
              String message = settings.getContactsDeniedMessage();
              if (!message.isEmpty()) {
                View messageView = View.inflate(activity, R.layout.dialog_content_text_link_view, null);
                TextView tv = messageView.findViewById(R.id.dialogMessage);
                // FROM_HTML_MODE_LEGACY exists from API 24; older versions use the one-argument
                // form.
                tv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                tv.setOnTouchListener(linkTouchListener(tv));

                new MaterialAlertDialogBuilder(activity).setCancelable(false).setTitle(R.string.dangerousPermission).setView(messageView).setNegativeButton(R.string.btnNo, (dialog, which) -> {}).setPositiveButton(R.string.toSettings, (dialog, which) -> {
                                    Intent intent = new Intent();
                                    // This action is the one behind
                                    // Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and the
                                    // "package:" URI opens this app's own details page, where the
                                    // permission can be granted by hand.
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    // The settings screen gets its own task, stays out of the back
                                    // stack and out of recents.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    activity.startActivity(intent);
                }).show();

              }
            }
    });

    // load saved contacts if needed
    loadSavedContacts();
  }


  @Override
  protected void onRestart() {
    // Reloading here and in onResume re-checks the permission, so a permission revoked while the
    // app was away clears the cache; when the list is already filled and access is still granted,
    // nothing changes.
    super.onRestart();

    loadSavedContacts();
  }

  @Override
  protected void onResume() {
    super.onResume();

    loadSavedContacts();
  }


  /**
   * phone is normalized and, when encryption is on, encrypted; name and photoUri are null when the
   * pick came from the bottom sheet.
   */
  public interface ContactSelectionListener {

    void onContactSelected(String phone, String name, String photoUri);
  }


  private void setupContactList(EditText input, RecyclerView recyclerView, ArrayList<ContactItem> items) {
    ContactListAdapter adapter = new ContactListAdapter(items, (position, contact) -> {
              // pass selected contact number via callback
              if (callback != null) {
                // Only the number is passed from the sheet; name and photo come only from the
                // system picker path.
                callback.onContactSelected(encryptIfEnabled(contact.getPhone()), null, null);
              }

              // close dialog if present
              if (bottomSheetDialog != null) {
                bottomSheetDialog.dismiss();
              }
            });

    // filter contacts as user types
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // The watcher detaches itself while filtering, so a text change made during filtering does
        // not call back into it.
        input.removeTextChangedListener(this);
        adapter.getFilter().filter(s.toString());
        input.addTextChangedListener(this);
      }
    });

    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
  }


  private void showContactListSheet() {
    // load layout for popup
    final View view = View.inflate(activity, R.layout.sheet_contact_list, null);

    // setup toolbar
    final Toolbar toolbar = view.findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
    if (toolbar.getNavigationIcon() != null) {
      toolbar.getNavigationIcon().setTint(MaterialColors.getColor(activity, R.attr.colorTintPrimary, Color.BLACK));
    }

    // setup filter field
    final EditText input = view.findViewById(R.id.input);
    final LinearLayout progress = view.findViewById(R.id.progress);
    // Typing stays blocked until the list is attached, in either the cached or the loader branch.
    input.setEnabled(false);

    // setup list
    final RecyclerView list = view.findViewById(R.id.list);

    // Tries the preference cache first; only when nothing is cached does the slower contacts query
    // run.
    loadSavedContacts();
    if (contacts == null || contacts.isEmpty()) {
      progress.setVisibility(View.VISIBLE);
      ContactLoader loader = new ContactLoader(activity, new ContactLoader.ContactLoadCallback() {
        @Override
        public void onContactsLoaded(ArrayList<ContactItem> contactsLoaded) {
          progress.setVisibility(View.GONE);

          try {
            // A failure to save is ignored; the loaded list is still shown, and it is loaded again
            // the next time the cache is empty.
            saveContacts(contactsLoaded);
          } catch (JSONException e) {}
          contacts = contactsLoaded;
          input.setEnabled(true);
          setupContactList(input, list, contacts);
        }

        @Override
        public String formatPhone(String phone) {
          return normalizePhone(phone);
        }
      });
      loader.execute();
    } // saved contacts
    else {
      input.setEnabled(true);
      setupContactList(input, list, contacts);
    }

    // create dialog with bottomsheet
    bottomSheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(activity);
    bottomSheetDialog.setContentView(view);

    bottomSheetDialog.setCancelable(true);
    // The peek height is set when the sheet is shown, when the view has been laid out, so the
    // sheet opens at the full content height instead of a partial peek.
    bottomSheetDialog.setOnShowListener(dialog -> {
      FrameLayout bottomSheet = ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
      if (bottomSheet != null) {
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
      }

      toolbar.setNavigationOnClickListener(v -> dialog.dismiss());
    });
    bottomSheetDialog.show();
  }


  private void launchPicker() {
    // launch our custom contacts sheet or system picker
    boolean useCustom = (Boolean) prefs.getConfig("custom_contact_list", false);
    if (useCustom) {
      showContactListSheet();
    } // system picker
    else {
      // The lock receiver is dropped before leaving for the system picker, so returning from it
      // does not open the PIN screen.
      unregisterLockReceiver();
      Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
      pickContactLauncher.launch(pickContact);
    }
  }


  /**
   * Parses the cache only when stored JSON exists and the in-memory list is empty, so repeated
   * calls add no duplicates. A parse error, or on API 23+ a missing READ_CONTACTS permission,
   * clears both the list and the stored JSON.
   */
  private void loadSavedContacts() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // permission granted?
      if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
        String json = prefs.getPrefs().getString("contact_list", null);
        if (json != null && (contacts == null || contacts.isEmpty())) {
          try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject item = jsonArray.getJSONObject(i);
              // saveContacts writes "" for a missing photo, so photos read back as an empty string
              // rather than null, and the id is rebuilt from the phone.
              contacts.add(new ContactItem().setId(item.getString("phone")).setName(item.getString("name")).setPhone(item.getString("phone")).setPhoto(item.getString("photo")));
            }
          }
          catch (JSONException e) {
            contacts.clear();
            prefs.getPrefs().edit().remove("contact_list").apply();
          }
        }
      } // purge stored contacts
      else {
        contacts.clear();
        prefs.getPrefs().edit().remove("contact_list").apply();
      }
    } // low API
    else {
      // Below API 23 the permission is granted at install time, so the cache is read without a
      // runtime check.
      String json = prefs.getPrefs().getString("contact_list", null);
      if (json != null && (contacts == null || contacts.isEmpty())) {
        try {
          JSONArray jsonArray = new JSONArray(json);
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            contacts.add(new ContactItem().setId(item.getString("phone")).setName(item.getString("name")).setPhone(item.getString("phone")).setPhoto(item.getString("photo")));
          }
        } catch (JSONException e) {
          contacts.clear();
          prefs.getPrefs().edit().remove("contact_list").apply();
        }
      }
    }
  }


  /**
   * Must not be null. Empty input is returned unchanged. Otherwise everything but digits and dots
   * is removed, e.g. "+62 812-345" becomes "62812345"; callers encrypt the result once, when they
   * hand it over.
   */
  public String normalizePhone(String phone) {
    if (!phone.isEmpty()) {
      // Without special flags, \d in Java matches only the ASCII digits 0-9.
      phone = phone.replaceAll("[^\\d.]", "");
    }

    return phone;
  }


  // helper method: set text without jumping to start of input
  public void setTextKeepSelection(EditText input, String text) {
    input.setText(text);
    // Example: setting "0812" on a focused field puts the cursor at index 4, the end of the text;
    // an unfocused field keeps the default placement.
    if (input.isFocused())
      input.setSelection(text.length());
  }


  // allow subclasses to configure whether phone numbers should be encrypted
  public void setEncryptEnabled(boolean encryptEnabled) {
    // Only affects selections delivered after the call, because encryptIfEnabled reads the flag at
    // delivery time.
    this.encryptEnabled = encryptEnabled;
  }


  private String encryptIfEnabled(String phone) {
    // prefs.encryptPhone receives the already normalized number.
    return encryptEnabled ? prefs.encryptPhone(phone) : phone;
  }


  private void requestContactsPermission() {
    // unregister lock screen receiver
    unregisterLockReceiver();

      // Below API 23, or with the permission already held, no dialog is shown; otherwise "Yes"
      // starts the system permission request and "No" just closes the dialog.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
        launchPicker();
      else {
              String message = settings.getContactsPermissionMessage();
              View messageView = View.inflate(activity, R.layout.dialog_content_text_link_view, null);
              TextView tv = messageView.findViewById(R.id.dialogMessage);
              tv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
              tv.setOnTouchListener(linkTouchListener(tv));

              new MaterialAlertDialogBuilder(activity).setCancelable(false).setTitle(R.string.dangerousPermission).setView(messageView).setNegativeButton(R.string.btnNo, (dialog, which) -> {}).setPositiveButton(R.string.btnYes, (dialog, which) -> permissionLauncher.launch(Manifest.permission.READ_CONTACTS)).show();
      }
  }


  /**
   * Stores only name, phone and photo per item; loadSavedContacts rebuilds the id from the phone.
   */
  private void saveContacts(ArrayList<ContactItem> contactItems) throws JSONException {
    JSONArray jsonArray = new JSONArray();
    for (int i = 0; i < contactItems.size(); i++) {
      JSONObject jo = new JSONObject();
      jo.put("name", contactItems.get(i).getName());
      jo.put("phone", contactItems.get(i).getPhone());
      String photo = contactItems.get(i).getPhoto() != null ? contactItems.get(i).getPhoto() : "";
      jo.put("photo", photo);
      jsonArray.put(jo);
    }
    prefs.getPrefs().edit().putString("contact_list", jsonArray.toString()).apply();
  }


  /**
   * Maps the touch point to a character offset and looks for a link there: "tos" and
   * "privacy-policy" open the matching in-app dialogs with empty listeners, and any other URL goes
   * to prefs.openUrl. It returns false when a link was hit and true, which consumes the event,
   * everywhere else.
   */
  private View.OnTouchListener linkTouchListener(final TextView textView) {
    return new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        CharSequence text = textView.getText();
        int offset = prefs.getOffsetForPosition(textView, event.getX(), event.getY());
        // The cast holds because the text was set from Html.fromHtml, which returns a Spanned.
        URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
        if (spans.length > 0) {
          if (spans[0].getURL().equals("tos")) {
            new TermsOfServiceDialog(ContactPickerActivity.this, true).setListener(new TermsOfServiceDialog.Listener() {
                            @Override
                            public void onAccept() {}

                            @Override
                            public void onDecline() {}
            }).show();
          } else if (spans[0].getURL().equals("privacy-policy")) {
            new PrivacyPolicyDialog(ContactPickerActivity.this, true).setListener(new PrivacyPolicyDialog.Listener() {
                            @Override
                            public void onAccept() {}

                            @Override
                            public void onDecline() {}
            }).show();
          } else
            prefs.openUrl(spans[0].getURL());

          return false;
        } else
          return true;
      }
    };
  }


  public void pickContact(EditText input, ContactSelectionListener callback) {
    // Stores the listener before the permission flow, because both picker paths read it later from
    // their own callbacks.
    this.callback = callback;

    // check self permission
    requestContactsPermission();
  }


  public void pickContactWith(ContactSelectionListener callback) {
    // Same flow as pickContact, without an input field.
    this.callback = callback;

    // check self permission
    requestContactsPermission();
  }
}
