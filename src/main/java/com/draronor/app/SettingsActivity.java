/*
 * Lets the user edit the session mode, the system prompt and the server base URL, stored in the
 * private "draronor_prefs" SharedPreferences under the keys mode, instructions and baseUrl.
 * TextWatchers copy the editor text into fields, and loadSettings runs on create and again on
 * every resume, so stored values replace unsaved edits. Saving trims the input, puts the default
 * prompt in place of an empty one, writes all three keys and closes the screen a second later.
 * Clearing removes the keys and reloads, which restores the defaults. The mode is chosen from
 * Constants.MODES, shown with the labels at the same index in MODE_DISPLAY_NAMES.
 */
package com.draronor.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    /**
     * These defaults match the fallbacks in loadSettings, which overwrites them before the screen
     * is used.
     */
    private String mode = "audio";
    private String instructions = "你是一个友好的中文助手，请用简洁自然的方式回答问题。";
    private String baseUrl = Constants.DEFAULT_BASE_URL;
    /**
     * onCreate never calls updateAdvancedUI, so until the header is first tapped the section's
     * visibility is whatever the layout declares.
     */
    private boolean showAdvanced = false;

    private EditText inputBaseUrl;
    private EditText inputInstructions;
    private TextView tvModePicker;
    private LinearLayout advancedHeader;
    private LinearLayout advancedContent;
    private TextView toggleIcon;
    private TextView btnSave;
    private TextView btnClear;
    private TextView btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();
        setupClickListeners();
        // Views must be found before listeners attach; setText in loadSettings then also fires the
        // watchers, which assign the same values.
        loadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so settings load twice on first start, and text edited
        // but not saved is reset when the screen comes back.
        loadSettings();
    }

    private void initViews() {
        inputBaseUrl = findViewById(R.id.input_base_url);
        inputInstructions = findViewById(R.id.input_instructions);
        tvModePicker = findViewById(R.id.tv_mode_picker);
        advancedHeader = findViewById(R.id.advanced_header);
        advancedContent = findViewById(R.id.advanced_content);
        toggleIcon = findViewById(R.id.toggle_icon);
        btnSave = findViewById(R.id.btn_save);
        btnClear = findViewById(R.id.btn_clear);
        btnHelp = findViewById(R.id.btn_help);
    }

    private void setupClickListeners() {
        inputInstructions.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This field keeps the raw, untrimmed text, but saveSettings reads the EditText
                // directly.
                instructions = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        inputBaseUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                baseUrl = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        tvModePicker.setOnClickListener(v -> showModePicker());

        advancedHeader.setOnClickListener(v -> {
            showAdvanced = !showAdvanced;
            updateAdvancedUI();
        });

        btnSave.setOnClickListener(v -> saveSettings());
        btnClear.setOnClickListener(v -> clearSettings());
        btnHelp.setOnClickListener(v -> showHelpDialog());
    }

    private void loadSettings() {
        SharedPreferences prefs = getPrefs();
        // Missing keys fall back to the defaults; a key that is present keeps its stored value
        // even if it is empty.
        mode = prefs.getString("mode", "audio");
        instructions = prefs.getString("instructions", "你是一个友好的中文助手，请用简洁自然的方式回答问题。");
        baseUrl = prefs.getString("baseUrl", Constants.DEFAULT_BASE_URL);

        inputBaseUrl.setText(baseUrl);
        inputInstructions.setText(instructions);
        updateModeDisplay();
    }

    private void saveSettings() {
        // Whitespace-only text trims to empty and is replaced by the default prompt.
        String currentInstructions = inputInstructions.getText().toString().trim();
        if (currentInstructions.isEmpty()) {
            currentInstructions = "你是一个友好的中文助手，请用简洁自然的方式回答问题。";
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The base URL is stored trimmed and may be empty, and an empty stored value is loaded
        // back as an empty string, not the default.
        getPrefs().edit()
                .putString("mode", mode)
                .putString("instructions", currentInstructions)
                .putString("baseUrl", inputBaseUrl.getText().toString().trim())
                .apply();

        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
        // The activity finishes one second after saving, posted on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 1000);
    }

    private void clearSettings() {
        new AlertDialog.Builder(this)
                .setTitle("确认清除")
                .setMessage("将清除所有已保存的设置")
                .setPositiveButton("确定", (dialog, which) -> {
                    // With the keys removed, the following loadSettings falls back to every
                    // default.
                    getPrefs().edit()
                            .remove("mode")
                            .remove("instructions")
                            .remove("baseUrl")
                            .apply();
                    loadSettings();
                    Toast.makeText(this, "已清除", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showModePicker() {
        int selectedIdx = 0;
        // If the current mode is not in MODES, the first entry is preselected.
        for (int i = 0; i < Constants.MODES.length; i++) {
            if (Constants.MODES[i].equals(mode)) { selectedIdx = i; break; }
        }
        new AlertDialog.Builder(this)
                .setTitle("选择会话模式")
                .setSingleChoiceItems(Constants.MODE_DISPLAY_NAMES, selectedIdx, (dialog, which) -> {
                    // The tapped index is used in both MODES and MODE_DISPLAY_NAMES, so the two
                    // arrays must share order; the choice is stored only when the user saves.
                    mode = Constants.MODES[which];
                    updateModeDisplay();
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void updateModeDisplay() {
        // An unknown mode shows the first display name while the mode field itself stays
        // unchanged.
        int idx = 0;
        for (int i = 0; i < Constants.MODES.length; i++) {
            if (Constants.MODES[i].equals(mode)) { idx = i; break; }
        }
        tvModePicker.setText(Constants.MODE_DISPLAY_NAMES[idx]);
    }

    private void updateAdvancedUI() {
        if (showAdvanced) {
            advancedContent.setVisibility(View.VISIBLE);
            // A rotation of 180 degrees turns the toggle icon over while the section is open.
            toggleIcon.setRotation(180);
        } else {
            advancedContent.setVisibility(View.GONE);
            toggleIcon.setRotation(0);
        }
    }

    private void showHelpDialog() {
        new AlertDialog.Builder(this)
                .setTitle("使用说明")
                .setMessage(
                        "1. 选择会话模式（音频双工/视频双工）\n" +
                        "2. 可选：设置系统提示词定义AI角色\n" +
                        "3. 点击保存即可使用\n\n" +
                        "注意：\n" +
                        "- 音频双工模式会话最长 10 分钟\n" +
                        "- 视频双工模式会话最长 5 分钟\n" +
                        "- 上下文窗口 8192 tokens，满后服务端会自动关闭\n" +
                        "- 全双工模式：您可以随时说话打断AI\n" +
                        "- 上行音频 16kHz float32 PCM\n" +
                        "- 下行音频 24kHz float32 PCM"
                )
                .setPositiveButton("知道了", null)
                .show();
    }

    private SharedPreferences getPrefs() {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        return getSharedPreferences("draronor_prefs", MODE_PRIVATE);
    }
}
