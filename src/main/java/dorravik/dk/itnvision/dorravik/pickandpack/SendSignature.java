/*
 * Activity that captures a handwritten signature for one order and then uploads that order's pick
 * data. The order id arrives as an intent extra, and the pad's listener enables the save and clear
 * buttons on signing and disables them on clear. Save first sends the bitmap, the contact name,
 * the order and the stored user_cvr through SendSignatureAsync; only a non-null signature leads on
 * to uploading the PickBLL products with UploadPlukAsyncTask. A valid upload deletes the local
 * pick data and opens PrintReceiptActivity; when that returns RESULT_OK, this activity finishes
 * and SelectionPlukDialog is started with FLAG_ACTIVITY_CLEAR_TOP.
 */
package dorravik.dk.itnvision.dorravik.pickandpack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.util.List;

import dorravik.dk.itnvision.dorravik.BLL.PickBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.background_tasks.SendSignatureAsync;
import dorravik.dk.itnvision.dorravik.background_tasks.UploadPlukAsyncTask;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionPlukDialog;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.WMSSignature;
import dorravik.dk.itnvision.dorravik.receipt_printer.PrintReceiptActivity;

public class SendSignature extends AppCompatActivity {

    /**
     * Intent extra key for the order id; if the extra is absent, selectedOrder stays null and that
     * null is passed to both tasks.
     */
    public static final String SELECTED_ORDER = "selected_order";
    private static final int PRINT_ACTIVITY_REQUEST_CODE = 0;
    private SharedPreferences settings;
    private String selectedOrder;
    private Button mClearButton;
    private Button mSaveButton;
    private SignaturePad mSignaturePad;
    private EditText contactPersonEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pickandpack_send_signature);

        // Only the preferences object is fetched here; user_cvr and user_name are read from it
        // each time save is pressed.
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);

        if (getIntent().hasExtra(SELECTED_ORDER)) {
            selectedOrder = getIntent().getStringExtra(SELECTED_ORDER);
        }
        contactPersonEdit = (EditText) findViewById(R.id.nameEdit);
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // The listener is attached before mSaveButton and mClearButton are looked up; this works
        // because its callbacks only run after onCreate has assigned both fields.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                // Defaults to null if user_cvr was never stored, and that value goes to both
                // background tasks.
                final String cvr = settings.getString("user_cvr", null);

                new SendSignatureAsync(SendSignature.this, cvr, contactPersonEdit.getText().toString(), selectedOrder, signatureBitmap, new SendSignatureAsync.SendSignatureDelegate() {
                    @Override
                    public void onResponseReceived(WMSSignature signature) {
                        if (signature != null) {
                            final PickBLL pickBLL = new PickBLL(SendSignature.this);
                            // The products are read before the upload starts and passed on as an
                            // array sized to the list.
                            List<Product> list = pickBLL.getPickProducts();

                            new UploadPlukAsyncTask(SendSignature.this, false, new UploadPlukAsyncTask.UploadPlukDelegate() {
                                @Override
                                public void ValidRequest(Boolean isValid) {
                                    if (isValid) {
                                        // Local pick data is deleted only after the upload is
                                        // reported valid, so a failed upload leaves it on the
                                        // device.
                                        pickBLL.deletePickData();
                                        Toast.makeText(SendSignature.this, getResources().getString(R.string.statusOK), Toast.LENGTH_SHORT).show();
                                        // The URL carries the order as o and user_cvr as id. The
                                        // file name joins the same values, so cvr 12345 and order
                                        // 678 give 12345_678_receipt.pdf.
                                        String url = "http://wms.example:4023/wms/follownote/follownote_receipt.aspx?o=" + selectedOrder + "&id=" + settings.getString("user_cvr", null);
                                        String fileName = settings.getString("user_cvr", "") + "_" + selectedOrder + "_receipt.pdf";
                                        Intent i = new Intent(SendSignature.this, PrintReceiptActivity.class);
                                        i.putExtra("print_file_pdf_name", fileName);
                                        i.putExtra("print_url_pdf", url);
                                        // Started for a result so that onActivityResult can close
                                        // this screen once printing succeeds.
                                        SendSignature.this.startActivityForResult(i, PRINT_ACTIVITY_REQUEST_CODE);
                                    } else {
                                        Toast.makeText(SendSignature.this, getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, list.toArray(new Product[list.size()])).execute(cvr, selectedOrder, settings.getString("user_name", ""));
                        } else {
                            Toast.makeText(SendSignature.this, getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, including a cancelled print, leaves this signature screen open.
        if (requestCode == PRINT_ACTIVITY_REQUEST_CODE) {
            // make sure the request was successful
            if (resultCode == RESULT_OK) {
                // If SelectionPlukDialog is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes
                // the activities above it and brings it to the top; otherwise a new instance is
                // started.
                finish();
                Intent intent = new Intent(SendSignature.this, SelectionPlukDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
