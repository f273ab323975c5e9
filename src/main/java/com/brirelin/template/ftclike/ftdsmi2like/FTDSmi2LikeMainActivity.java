/*
 * Builds the main menu for this family of games on top of the shared parent menu activity. In
 * onCreate it inflates the layout, wires the title, start, help-close, share, license, settings
 * and language-flag buttons, and creates a banner controller that it registers with the
 * application's ad manager. The lifecycle methods then drive that controller: onStart resumes it
 * and requests a banner, onStop unloads it, and onDestroy destroys and unregisters it. Subclasses
 * supply the target activity, the texts and the notice hook through four abstract methods.
 */
package com.brirelin.template.ftclike.ftdsmi2like;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.advar.interstitial.BannerManager;
import com.brirelin.common.Constants;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeMainActivity;

public abstract class FTDSmi2LikeMainActivity extends FTCGameLikeMainActivity{
	/**
	 * Created in onCreate and used by onStart, onStop and onDestroy, so those callbacks rely on
	 * onCreate having run first.
	 */
	private BannerManager adController;

	@Override
	public void showLayout(){
		// Chooses the layout; every findViewById in onCreate looks up ids inside this layout.
		setContentView(R.layout.ac_main_ftdsmi2_like_w_flags_no_anclix);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        TextView _titleBttn = (TextView)findViewById(R.id.ftd3like_menu_game_name);
        _titleBttn.setText(getGameName());
        // Taps on the title increase the inherited clickCount, which this code never resets. From
        // the seventeenth tap on, each tap sets forced online mode on the application.
        _titleBttn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				clickCount++;
				if(clickCount>=17){
					getApp().setForcedOnline(true);
				}
			}
		});
        TextView progressTxt = (TextView)findViewById(R.id.ftd3like_menu_progress_title);
        progressTxt.setText(getProgressTitle());
        
        View startBttn = findViewById(R.id.start);
        if(startBttn!=null){
        	startBttn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// The target activity comes from the subclass. With CLEAR_TOP, an existing
					// instance of that activity is brought forward and the activities above it are
					// cleared.
					Intent levelPacks = new Intent(asActivity(), getNextActivity());
					levelPacks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(levelPacks);
				}
			});
        }else{
        	Log.e("varrav_tmplt", "!!!!startBttn "+com.bravaren.template.R.id.start+" vs "+R.id.start);
        }

        View closeBttn = findViewById(R.id.help_ok);
        if(closeBttn!=null){
        	closeBttn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// Hides the help overlay and drops the bitmap reference that showHelp set.
					helpView.setVisibility(View.INVISIBLE);
					
					helpImage.setImageBitmap(null);
					
					// When the inherited launchGameAfterHelp flag is set, closing help goes on to
					// the same screen as the start button.
					if(launchGameAfterHelp){
	    				Intent levelPacks = new Intent(asActivity(), getNextActivity());
	    				levelPacks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(levelPacks);
	    			}
				}
			});
        }
        
        findViewById(R.id.bttn_share).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                FlurryAgent.logEvent("Share Button Menu");

                // The stored round is zero-based and is shown one-based, so a current round of 0
                // is shared as level 1.
                String s = String.format(getString(R.string.i_have_reached_level), TemplateApplication.getInstance().getCurrentRound()+1, TemplateApplication.getInstance().getGameId());
                String link = " https://play.google.com/store/apps/details?id="+TemplateApplication.getInstance().getPackageName();
                s = s + link;
                
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.tell)));
            }
        });
        findViewById(R.id.bttn_cc).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                FlurryAgent.logEvent("Lic Button Menu");

                // The Runnable runs only on the positive button; passing null for the negative
                // action makes "no" just close the dialog.
                AppUtils.showConfirmDialog(asActivity(), 
                        getString(R.string.cc_license_dlg_title), 
                        getString(R.string.cc_license_dlg_message), 
                        new Runnable(){
                            @Override
                            public void run(){
                                FlurryAgent.logEvent("Lic Button Menu Visit");
                                
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://creativecommons.org/licenses/by-sa/4.0/"));
                                startActivity(intent);
                            }
                        }, 
                        null, 
                        getString(R.string.yes),
                        getString(R.string.no));
            }
        });
        findViewById(R.id.bttn_settings).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(asActivity(), FTDSmi2LikeSettingsActivity.class);
                startActivity(intent);
            }
        });
        
        // Wires one flag per supported language; a flag whose id is missing from the layout is
        // skipped in setupFlagButton.
        setupFlagButton("en", R.id.bttn_flag_en);
        setupFlagButton("ru", R.id.bttn_flag_ru);
        setupFlagButton("de", R.id.bttn_flag_de);
        setupFlagButton("fr", R.id.bttn_flag_fr);
        setupFlagButton("es", R.id.bttn_flag_es);
        setupFlagButton("it", R.id.bttn_flag_it);
        
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adview);
        // The controller is given two placement constants, this activity, the ad view container
        // and the shared ad manager. It is then added as a listener so the manager can call back
        // into it until onDestroy removes it.
        adController = new BannerManager(this, adViewLayout, Constants.AD_WHERE.LEVEL_PACKS_LIST_BANNER, Constants.AD_WHERE.MAIN_MENU_BANNER, getApp().getAdManager());
        getApp().getAdManager().addAdVarListener(adController);
    }
	
	@Override
	protected void onStartGame(){}
	
	@Override
    public void onStart(){
        super.onStart();
        
        adController.onResume();
        // The ad type is passed as null, cast so the call resolves to the AD_TYPE overload.
        adController.manageBannerAd((Constants.AD_TYPE)null);
    }
	
	@Override
    public void onStop(){
		// The banner is unloaded before the parent's onStop runs.
		adController.unloadBanner();
        super.onStop();
    }
	@Override
    public void onDestroy(){
        adController.onDestroy();
        // Unregistering here balances the addAdVarListener call in onCreate, so the manager stops
        // holding a reference to this activity's controller.
        getApp().getAdManager().removeAdVarListener(adController);
        super.onDestroy();
    }
	
	/**
	 * Tapping a flag for a language other than the current game locale stores the new locale and
	 * then restarts this activity with its own intent, so the layout is inflated again. Comparison
	 * ignores case, so a tap on the flag of the current language does nothing.
	 */
	private void setupFlagButton(final String locale, int id){
		View flag = findViewById(id);
		if(flag!=null){
			flag.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					String currentLocale = TemplateApplication.getInstance().getGameLocale();
					if(!locale.equalsIgnoreCase(currentLocale)){
						getApp().setGameLocale(locale);
						
						Intent intent = getIntent();
						finish();
				    	startActivity(intent);
					}
				}
			});
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		TextView coinsTotal = (TextView)findViewById(R.id.ftd3like_menu_coins);
        // Runs on every resume, so the count is current after returning from a game. Appending ""
        // makes the number a String; setText with a bare int would treat it as a string resource
        // id.
        coinsTotal.setText(getApp().getCoinsCount()+"");
	}
	
	protected FTDSmi2LikeApplication getApp(){
	    // The cast throws ClassCastException if the application object is not an
	    // FTDSmi2LikeApplication.
	    return (FTDSmi2LikeApplication)getApplication();
	}
	
	@Override
	protected void updateNotice(){
		super.updateNotice();
		
		ImageButton noticeBttn = (ImageButton)findViewById(R.id.notice_bttn);
		ImageButton downloadBttn = (ImageButton)findViewById(R.id.notice_download_bttn);
		TextView noticeTxt = (TextView)findViewById(R.id.notice_txt);
		
        // The download button is reset on every call so that an earlier visible state or listener
        // does not survive a refresh.
        if(downloadBttn!=null){
            downloadBttn.setVisibility(View.INVISIBLE);
            downloadBttn.setOnClickListener(null);
        }
        
		// The download prompt replaces the parent's notice only when the parent left the notice
		// button invisible and the application reports levels to download.
		if(noticeBttn.getVisibility()==View.INVISIBLE){
            if(downloadBttn!=null&&getApp().hasLevelsToDownload()){
                downloadBttn.setVisibility(View.VISIBLE);
                noticeTxt.setVisibility(View.VISIBLE);
                noticeTxt.setText(R.string.new_levels_are_available_for_download);
                
                downloadBttn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						Intent levelPacks = new Intent(asActivity(), getNextActivity());
	    				levelPacks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(levelPacks);
					}
				});
            }
		}
		
		// The subclass hook always runs last, after both the parent's and this class's notice
		// changes.
		updateNoticeState();
	}
	@Override
	protected void onResetConfirmed(){
		// After a reset is confirmed, the notice area is rebuilt.
		updateNotice();
	}
	
    @Override
    public void showHelp(){
        helpView.setVisibility(View.VISIBLE);
        Bitmap image = null;
        
        String locale = TemplateApplication.getInstance().getGameLocale();
        // Tries assets in order. With game locale "de" it tries hint_de.jpg, then hint.jpg, then
        // hint_en.jpg; then, when the device locale is "ru", hint_ru.png and hint.png, and
        // otherwise hint.png alone. If the game locale is null, the device locale names the first
        // file.
        if(locale!=null){
            image = Utils.loadAssetBitmap(this, "hint_"+locale+".jpg");
        }else{
            image = Utils.loadAssetBitmap(this, "hint_"+LocaleUtils.getLocale(getApp())+".jpg");
        }
    	
    	if(image==null){
    		image = Utils.loadAssetBitmap(this, "hint.jpg");
    	}
    	if(image==null){
    		image = Utils.loadAssetBitmap(this, "hint_en.jpg");
    	}
    	if(image==null){
    		if("ru".equals(LocaleUtils.getLocale(getApp()))){
    			image = Utils.loadAssetBitmap(this, "hint_ru.png");
    			if(image==null){
    				image = Utils.loadAssetBitmap(this, "hint.png");
    	    	}
    		}else{
    			image = Utils.loadAssetBitmap(this, "hint.png");
    		}
    	}
    	
    	// If every lookup failed, the image is null and the help view shows no picture, but how-to
    	// is still marked as shown.
    	helpImage.setImageBitmap(image);
    	TemplateApplication.getInstance().markHowtoShown();
    }
	
	/**
	 * Target of the start, help-close and download buttons.
	 */
	public abstract Class getNextActivity();
	public abstract String getGameName();
	public abstract String getProgressTitle();
	/**
	 * Called at the end of every updateNotice.
	 */
	public abstract void updateNoticeState();
}
