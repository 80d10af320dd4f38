/*
 * Shows a single-choice list of location labels as radio rows, followed by one final row whose
 * radio is paired with a text box for a custom label. Labels come from LabelProvider by position,
 * and the custom row sits at getLabelCount(), one past the last provided label. The adapter holds
 * the selection in mSelectedPosition and mSelectedLabelKey. The view holders change it on click or
 * focus and then refresh the old and new rows. Choosing a provided label reports onLabelChanged,
 * while confirming typed text with the keyboard's done action reports onCustomLabelChanged with
 * the trimmed text.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.utils.LabelProvider;

public class UserLocationLabelAdapter extends RecyclerView.Adapter<UserLocationLabelAdapter.ViewHolder> {
    /**
     * The row whose key matches this one is drawn through formatDefaultLabel; a null argument
     * becomes "NONE".
     */
    private final String mDefaultLabelKey;
    private final LabelProvider mLabelProvider;
    private final Listener mListener;

    /**
     * Starts on the first row and is moved by setSelectedLabelKey, setCustomLabel and the view
     * holders.
     */
    private int mSelectedPosition = 0;

    private String mSelectedLabelKey;
    private String mCustomLabelHint;
    private String mCustomLabel;

    public UserLocationLabelAdapter(LabelProvider labelProvider, Listener listener, String defaultLabelKey) {
        mLabelProvider = labelProvider;
        mListener = listener;
        mDefaultLabelKey = defaultLabelKey == null ? "NONE" : defaultLabelKey;
        mSelectedLabelKey = mDefaultLabelKey;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // View type 1 is the custom-label row with an edit box; any other type gets a plain radio
        // row.
        switch (viewType) {
            case 1: // custom label
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_box_item, parent, false);
                return new EditBoxViewHolder(view);
            case 0:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.radio_button_item, parent, false);
                return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LabelProvider.Label label = mLabelProvider.getLabelByPosition(position);

        RadioButton radioButton = holder.getRadioButton();
        // Recomputed on every bind, so recycled rows never keep a stale check mark.
        radioButton.setChecked(position == mSelectedPosition);
        if (holder instanceof EditBoxViewHolder) {
            EditText editText = ((EditBoxViewHolder) holder).getEditText();
            // The hint is italic across its whole length to set it apart from typed text.
            SpannableString content = new SpannableString(getCustomLabelHint());
            content.setSpan(new StyleSpan(Typeface.ITALIC), 0, content.length(), 0);
            editText.setHint(content);
            editText.setText(getCustomLabel());
            // The edit box carries the custom label, so the radio itself shows no text.
            radioButton.setText(null);
        } else {
            radioButton.setText(label.key.equals(mDefaultLabelKey) ? mLabelProvider.formatDefaultLabel(label) : label.text);
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the custom-label row; for example, 3 provided labels give 4 items,
        // with positions 0 to 2 as radios and 3 as the edit box.
        return mLabelProvider.getLabelCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mLabelProvider.getLabelCount() ? 1 : 0;
    }

    /**
     * The key is stored even when the provider does not know it (position below zero), and in that
     * case the selected row stays where it was. Nothing is notified here, so rows show the change
     * at their next bind.
     */
    public void setSelectedLabelKey(String key) {
        mSelectedLabelKey = key;
        int position = mLabelProvider.getPositionByKey(key);
        if (position < 0) {
            return;
        }

        this.mSelectedPosition = position;
    }

    public String getSelectedLabelKey() {
        return mSelectedLabelKey;
    }

    public void setCustomLabelHint(String hint) {
        mCustomLabelHint = hint;
    }

    public String getCustomLabelHint() {
        return mCustomLabelHint;
    }

    /**
     * Null or blank input is ignored and changes nothing. Otherwise the trimmed text is stored and
     * the custom row, at index getLabelCount(), becomes selected.
     */
    public void setCustomLabel(String label) {
        if (label != null) {
            label = label.trim();
            if (!label.isEmpty()) {
                mCustomLabel = label;

                // the custom label item sits after all provided labels
                this.mSelectedPosition = mLabelProvider.getLabelCount();
            }
        }
    }

    public String getCustomLabel() {
        return mCustomLabel;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RadioButton radioButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radioButton);
            radioButton.setOnClickListener(this);
        }

        public RadioButton getRadioButton() {
            return radioButton;
        }

        @Override
        public void onClick(View v) {
            // The old position is kept so both the previously checked row and the new one are
            // rebound.
            int oldPosition = mSelectedPosition;
            mSelectedPosition = getAdapterPosition();
            LabelProvider.Label label = mLabelProvider.getLabelByPosition(mSelectedPosition);
            mSelectedLabelKey = label.key;
            // Refresh the old and new selection on the next frame, then notify the listener
            itemView.post(() -> {
                notifyItemChanged(oldPosition);
                notifyItemChanged(mSelectedPosition);

                mListener.onLabelChanged(label.key);
            });
        }
    }

    public class EditBoxViewHolder extends ViewHolder {
        private final EditText editText;

        public EditBoxViewHolder(@NonNull View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.editText);
            // Posted so the selection change runs after focus handling finishes. Rows are
            // refreshed only when the selection actually moved, which avoids rebinding the edit
            // box while it is gaining focus.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                editText.post(() -> {
                    // Gaining focus on the edit box selects the custom label item
                    if (hasFocus) {
                        int oldPosition = mSelectedPosition;
                        mSelectedPosition = getAdapterPosition();
                        LabelProvider.Label label = mLabelProvider.getLabelByPosition(mSelectedPosition);
                        mSelectedLabelKey = label.key;
                        if (oldPosition != mSelectedPosition) {
                            notifyItemChanged(oldPosition);
                            notifyItemChanged(mSelectedPosition);
                        }
                    }
                });
            });

            editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Blank text is not consumed, so the keyboard's default handling continues.
                    // mCustomLabel is not changed here; it is set only through setCustomLabel.
                    if (!v.getText().toString().trim().isEmpty()) {
                        mListener.onCustomLabelChanged(v.getText().toString().trim());
                        return true;
                    }
                }
                return false;
            });

            // When another row is chosen and this radio is unchecked on rebind, focus is taken off
            // the edit box after that binding pass.
            getRadioButton().setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked) {
                    itemView.post(editText::clearFocus);
                }
            });
        }

        public EditText getEditText() {
            return editText;
        }

        /**
         * Unlike the plain row, this neither updates mSelectedLabelKey nor calls onLabelChanged.
         * It moves focus into the edit box and opens the soft keyboard only if focus was granted.
         */
        @Override
        public void onClick(View v) {
            int oldPosition = mSelectedPosition;
            mSelectedPosition = getAdapterPosition();
            itemView.post(() -> {
                notifyItemChanged(oldPosition);
                notifyItemChanged(mSelectedPosition);

                if (editText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Implemented by the screen hosting the list; each callback receives a plain string, not a row
     * position.
     */
    public interface Listener {
        void onLabelChanged(String labelKey);
        void onCustomLabelChanged(String customLabel);
    }
}
