/*
 * Builds a feedback screen in code that shows the FeedbackAPI conversation, takes typed text plus
 * an optional picture picked through FileChooser, and sends them. Each read of the conversation,
 * on create and after every send, marks all replies read. A picker result sets the picture only
 * when it is OK and its request code matches, with a returned URI for the gallery; a non-OK result
 * clears the attachment line.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.xblink.picker.FileChooser;

/**
 * Stand-in for the Alibaba feedback SDK's feedback screen: a plain screen, built in code, showing
 * the conversation, a text field, "Attach picture" (the photo-source dialog of FileChooser, whose
 * listener is the app's PhotoSourceListener) and "Send". Controls carry tags for lookup:
 * "feedback_conversation", "feedback_attachment", "feedback_input", "feedback_attach", "feedback_send".
 */
public class FeedbackActivity extends Activity implements FileChooser.PickerCallback {
    private FileChooser fileChooser;
    private TextView conversationView;
    private TextView attachmentView;
    private EditText inputView;
    private String picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileChooser = new FileChooser(this, this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Feedback");
        title.setTextSize(20);
        root.addView(title);

        ScrollView scroll = new ScrollView(this);
        conversationView = new TextView(this);
        conversationView.setTag("feedback_conversation");
        scroll.addView(conversationView);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        attachmentView = new TextView(this);
        attachmentView.setTag("feedback_attachment");
        root.addView(attachmentView);

        inputView = new EditText(this);
        inputView.setTag("feedback_input");
        inputView.setHint("Your feedback");
        root.addView(inputView);

        Button attach = new Button(this);
        attach.setTag("feedback_attach");
        attach.setText("Attach picture");
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileChooser.showPhotoSourceDialog();
            }
        });
        root.addView(attach);

        Button send = new Button(this);
        send.setTag("feedback_send");
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputView.getText().toString().trim();
                if (text.isEmpty() && picture == null) {
                    return;
                }
                FeedbackAPI.send(text, picture);
                inputView.setText("");
                picture = null;
                attachmentView.setText("");
                conversationView.setText(FeedbackAPI.readConversation());
            }
        });
        root.addView(send);

        setContentView(root);
        conversationView.setText(FeedbackAPI.readConversation());
    }

    @Override
    public void onPickerShown() {
        attachmentView.setText("Choosing a picture...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            attachmentView.setText("");
            return;
        }
        if (requestCode == FileChooser.REQUEST_CAMERA) {
            picture = fileChooser.cameraFilePath;
        } else if (requestCode == FileChooser.REQUEST_GALLERY && data != null && data.getData() != null) {
            picture = data.getData().toString();
        } else {
            return;
        }
        attachmentView.setText("Picture: " + picture);
    }
}
