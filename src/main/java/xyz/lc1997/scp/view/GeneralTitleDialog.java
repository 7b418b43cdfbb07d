/*
 * Dialog for confirming a jump to a URL. The constructor builds it once, and show fills in an HTML
 * title and an editable URL and opens it. The positive button launches the "general" page with the
 * trimmed URL.
 */
package xyz.lc1997.scp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import xyz.lc1997.scp.MainActivity;
import xyz.lc1997.scp.R;
import xyz.lc1997.scp.myInterface.OnGeneralTitlePositiveButtonClick;

public class GeneralTitleDialog {
  private TextView tvTitle;
  private EditText edtURL;
  private Dialog dialog;

  public GeneralTitleDialog(MainActivity activity, OnGeneralTitlePositiveButtonClick listener) {
    View view = LayoutInflater.from(activity).inflate(R.layout.item_general_title_dialog, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(view);
    builder.setPositiveButton("跳转", (DialogInterface v, int which) -> {
      // The field is read when the button is pressed, so any edits the user made are used.
      activity.launch("general", edtURL.getText().toString().trim());
    }).setNegativeButton("取消", null);
    tvTitle = view.findViewById(R.id.tv_item_general_title_dialog_title);
    edtURL = view.findViewById(R.id.edt_item_general_title_dialog_url);
    // Created once and reused by every show call.
    dialog = builder.create();
  }

  public void show(String title, String url) {
    tvTitle.setText(Html.fromHtml(title));
    edtURL.setText(url);
    dialog.show();
  }
}
