/*
 * Shows the user's current plan, today's photo counts against the daily limits, and a picker that
 * previews the features of a higher plan. onCreate inflates the layout and calls initViews, which
 * binds the views, wires the button and spinner listeners, and fills the plan and usage text
 * through refreshUi. buildPlanDescription supplies the feature text for both the current plan and
 * the spinner preview, while the upgrade button only shows a toast.
 */
package com.pp.emocam;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity2 extends AppCompatActivity implements View.OnClickListener{


    TextView userTitleView;
    TextView userDetailView;
    TextView usageTitleView;
    TextView usageDetailView;
    TextView upgradeTitleView;
    TextView upgradeDetailView;
    private Spinner upgradeSpinner;
    private Button upgradeButton;

            /**
             * Any level other than 1 or 2 gets the free-plan text, so 0 and unexpected values read
             * the same.
             */
            String buildPlanDescription(int userLevel){
                String desc = "";
                if(userLevel==1){
                    desc = "Unlocked features for personal use";
                    desc+= "\n \u2022 Change resolutions";
                    desc+= "\n \u2022 Unlimited selfie";
                    desc += "\n \u2022 20 rear photos a day";
                    desc += "\n \u2022 Can turn off watermark & date on FRONT camera";

                }
                else if(userLevel==2){
                    desc = "Unlocked features for business use";
                    desc+= "\n \u2022 Unlimited photos";
                    desc += "\n \u2022 Can turn off watermark & date";
                }
                else{
                    desc = "Free-to-use";
                    desc += "\n \u2022 10 selfies a day";
                    desc += "\n \u2022 5 rear photos a day";

                }

                return desc;

            }

            void initViews() {
                userTitleView = findViewById(R.id.txtUserTitle);
                userDetailView = findViewById(R.id.txtUserDetail);
                usageTitleView = findViewById(R.id.txtUsageTitle);
                usageDetailView = findViewById(R.id.txtUsageDetail);
                upgradeTitleView = findViewById(R.id.txtUpgradeTitle);
                upgradeDetailView = findViewById(R.id.txtUpgradeDetail);
                upgradeSpinner = findViewById(R.id.spinnerUpgrade);
                upgradeButton = findViewById(R.id.butUpgrade);

                usageTitleView.setText("Today Usage");
                upgradeTitleView.setText("Upgrade");

                upgradeButton.setOnClickListener(this);
                upgradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        String curValue = upgradeSpinner.getSelectedItem().toString();

                        String desc = "";
                        // Matching is by substring of the selected item's text. An item containing
                        // neither Silver nor Gold sets the description to an empty string.
                        if(curValue.contains("Silver")){
                            desc = buildPlanDescription(1);
                        }
                        else if(curValue.contains("Gold")){
                            desc = buildPlanDescription(2);
                        }
                        upgradeDetailView.setText(desc);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Runs last because it writes to views bound above.
                refreshUi();
            }

            /**
             * Limits show as ∞ once the level lifts them: selfies from level 1 and rear photos
             * from level 2, matching the quota test in DetectorActivity.takePicture. Example:
             * level 1 with 3 selfies and 2 rear photos gives Selfie 3/∞ and Rear 2/ followed by
             * rearLimit.
             */
            void updateUsageText(){
                String maxSelfie = "";
                if(PrefKeys.userLevel<1)
                    maxSelfie = ""+PrefKeys.selfieLimit;
                else
                    maxSelfie = "\u221e";

                String maxRear = "";
                if(PrefKeys.userLevel<2)
                    maxRear = ""+PrefKeys.rearLimit;
                else
                    maxRear = "\u221e";

                String text = "";
                text+="Selfie:  ";
                text+=PrefKeys.selfieCount+"/"+maxSelfie;

                text+="\nRear:    ";
                text+=PrefKeys.rearCount+"/"+maxRear;

                usageDetailView.setText(text);
            }

            /**
             * Levels outside 1 and 2 fall back to the general title and the level-0 description.
             */
            void updatePlanText(){
                String desc = "";
                String title = "";
                if(PrefKeys.userLevel==1) {
                    title = "Silver User \n(Currently Free for Testing)";
                    desc = buildPlanDescription(1);
                } else if(PrefKeys.userLevel==2) {
                    title = "Gold User \n(Currently Free for Testing)";
                    desc = buildPlanDescription(2);
                }else{
                    title = "General User";
                    desc = buildPlanDescription(0);
                }

                userTitleView.setText(title);
                userDetailView.setText(desc);
            }


            void refreshUi(){
                updatePlanText();
                updateUsageText();


            }

            @Override
            public void onClick(View v) {

                // Only the upgrade button is handled, and it shows a toast without changing the
                // level.
                if(v.getId() == R.id.butUpgrade ){
                    Toast toast = Toast.makeText(this, "Not Available Now; Under Testing", Toast.LENGTH_SHORT);
                    toast.show();
                }

            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);
                setContentView(R.layout.setting2);


                initViews();

            }
        }
