/*
 * Start screen for a new recipe. The user either types a name and confirms with the title's right
 * button, or imports a draft picked on SPUploadDraftFragment. Both paths put a RecipeModel under
 * "recipe" in the arguments of a new SPUploadEditFragment and add that fragment through the
 * fragment manager.
 */
package com.rallarel.android.ui.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.KeyboardUtils;

/**
 * 上传菜谱-开始
 */
public class SPUploadStartFragment extends SPBaseFragment {

    private EditText titleInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.sp_fragment_upload_start, container, false);

        SPTitleView titleView = (SPTitleView) contentView.findViewById(R.id.title_view);
        // The right title button confirms the typed name.
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                createRecipe();
            }
        });

        titleInput = (EditText) contentView.findViewById(R.id.et_name);
        contentView.findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the draft list in a common activity with request code 1201. The picked
                // draft comes back in onActivityResult.
                SPCommonActivity.startFromFragment(SPUploadStartFragment.this, 1201, SPUploadDraftFragment.class, null);
            }
        });

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick from the draft list opens the editor. The draft model is passed on
        // as received, so the editor shows its fields and images.
        if (requestCode == 1201 && resultCode == Activity.RESULT_OK) {
            RecipeModel recipe = (RecipeModel) data.getSerializableExtra("result");
            Bundle bundle = new Bundle();
            bundle.putSerializable("recipe", recipe);
            SPUploadEditFragment editFragment = new SPUploadEditFragment();
            editFragment.setArguments(bundle);
            FragmentUtils.addFragment(getFragmentManager(), editFragment);
        }
    }

    private void createRecipe() {
        String recipeName = titleInput.getText().toString().trim();
        // A name that is empty or only spaces does nothing and shows no message.
        if (TextUtils.isEmpty(recipeName)) return;

        KeyboardUtils.hideKeyboard(getActivity());
        // A new model that carries only the trimmed name, which the editor puts into its name
        // field.
        RecipeModel recipe = new RecipeModel();
        recipe.shipuName = recipeName;
        Bundle bundle = new Bundle();
        bundle.putSerializable("recipe", recipe);
        SPUploadEditFragment editFragment = new SPUploadEditFragment();
        editFragment.setArguments(bundle);
        FragmentUtils.addFragment(getFragmentManager(), editFragment);
    }
}
