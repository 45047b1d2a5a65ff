package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.StoreOptionSectionAdapter;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class StoreOptionSelectionDialogFragment extends BaseIceDialogFragment {
	public static final String TAG = "StoreOptionSelectionDialogFragment";

	private LinearLayout sections;
	private ButtonPlus done;
	
	private OptionSet originalOptionSet;
	private OptionSet dirtyOptionSet;
	
	private String title;
	
	private OnOptionSetCompletedListener optionSetCompletedListener;
	
	private String pickLabel;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Save the module data
		if (this.getArguments() != null) {
			this.originalOptionSet = this.getArguments().getParcelable("optionSet");
			this.title = this.getArguments().getString("title");
		} 
		
		// A restored dirty copy wins over the arguments so in-progress picks survive a
		// configuration change; only a first start clones the original.
		if (savedInstanceState != null) {
			//Load any dirty model if we have one
			this.dirtyOptionSet = savedInstanceState.getParcelable("optionSet");
		} else if (this.originalOptionSet != null) {
			//Start with a fresh copy
			this.dirtyOptionSet = this.originalOptionSet.clone(false);
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//Hold on to the dirty copy
		outState.putParcelable("optionSet", this.dirtyOptionSet);
	}
	
	@Override
	protected void setIceDescriptions() {
		//Set descriptions
		this.done.setText(IceDescriptions.get("stores", "doneLabel"));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Load the layout from super
		super.onCreateView(inflater, R.layout.store_option_selection_dialog_fragment_layout);
		
		//This fragment uses a custom height/width, so recalculate
		ViewGroup.LayoutParams params = this.view.getWrappedView().getLayoutParams();
		
		if (Utility.isTabletDevice(this.getActivity())) {
			//Setup fixed values
			int width = this.getResources().getInteger(R.integer.form_dialog_width);
			int height = this.getResources().getInteger(R.integer.form_dialog_height);
			
			//Now calc px equivalents
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, this.getResources().getDisplayMetrics());
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics());
		
			//Set new dims
			params.width = width;
			params.height = height;
		} else {
			//Setup "match screen" values
			int width = this.getResources().getDisplayMetrics().widthPixels;
			int height = this.getResources().getDisplayMetrics().heightPixels;
		
			//Now calc px equivalents
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, this.getResources().getDisplayMetrics());
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, this.getResources().getDisplayMetrics());
		
			//Set new dims
			params.width = width;
			params.height = height;
		}
		
		//"Rebase" the params
		this.view.getWrappedView().setLayoutParams(params);

		//This IS a dialog
		this.getDialog().setCanceledOnTouchOutside(false);
		
		//Load initial sections		
		this.loadSections(this.dirtyOptionSet, null, this.sections, 0);
		
		return this.view;
	}

	@Override
	protected void loadFragment() {
		//Set themes
		this.view.findViewById(R.id.storeoptionselection_header).setBackground(mTheme.colorHeaderBgGradient(this.context));
		
		this.done = this.view.findViewById(R.id.storeoptionselection_done);
		this.done.setBackground(mTheme.rectRoundCornerActiveColor(this.context));
		
		this.done.setOnClickListener((View v) -> {
			//Are we valid?
			if (valid(dirtyOptionSet, 0)) {
				// The edits are copied into the original only after validation, so cancelling or
				// dismissing leaves the caller's option set untouched.
				originalOptionSet.copy(dirtyOptionSet);
				
				if (optionSetCompletedListener != null) {
					optionSetCompletedListener.onOptionSetCompleted(originalOptionSet);
				}
				
				//Done
				StoreOptionSelectionDialogFragment.this.dismiss();
			}
		});
		
		this.sections = this.view.findViewById(R.id.storeoptionselection_sections);
		
		this.pickLabel = IceDescriptions.get("stores", "pickText");
		
		if (Utility.isTabletDevice(this.getActivity())) {
			//Tablets need to mimic the top bar
			ImageButton back = this.view.findViewById(R.id.storeoptionselection_back);
			back.setImageDrawable(mTheme.navBackButtonSelector(this.context));
			back.setOnClickListener((View v2) -> {
				//Done
				dismiss();
			});
			
			//Just a static title on the toolbar
			if (!Utility.isStringNullOrEmpty(this.title)) {
				((TextView) this.view.findViewById(R.id.storeoptionselection_title)).setText(this.title);
			}
		} else {
			//Show the title if we have one
			if (!Utility.isStringNullOrEmpty(this.title)) {
				((TextView) this.view.findViewById(R.id.storeoptionselection_title)).setText(this.title);
			}
			
			//Set the color of the bottom bar
			this.view.findViewById(R.id.storeoptionselection_donecontainer).setBackground(mTheme.colorHeaderBgGradient(this.context));
		}
	}
	
	private final OnModifierCheckedChangedListener modifierCheckedListener = new OnModifierCheckedChangedListener() {
		public void onModifierCheckedChanged(OptionSet optionSet, OptionSetModifier modifier, boolean isChecked, int parentId) {
			//Setup some formatting
			int px60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, StoreOptionSelectionDialogFragment.this.getActivity().getResources().getDisplayMetrics());
			
			//Find the parent section to the optionSet
			ViewGroup parent = (ViewGroup) sections.findViewById(optionSet.getIdHash() + (parentId - 1));
			
			//The parent section also has a grid of other modifiers, that may need disabled
			GridView modifiers = parent.findViewById(R.id.storeoptionsection_modifiers);
			
			if (isChecked) {
				IceLogger.d(TAG, "checked: " + modifier.name);
				//Add a section for all child option sets
				for (OptionSet childOptionSet : modifier.modifierOptionSets) {
					IceLogger.d(TAG, "adding: " + childOptionSet.getIdHash() + parentId);
					
					//Make sure we don't already have this section
					if (parent.findViewById(childOptionSet.getIdHash() + parentId) == null) {
						//Now we need to make a section, and it's classes for the view
						View section = inflater.inflate(R.layout.store_option_section_layout, null);
						// Same id scheme as loadSections: hash plus the depth of the parent, so an
						// option set reached from two depths gets two distinct sections.
						section.setId(childOptionSet.getIdHash() + parentId);
						//For tablets indent later levels
						if (Utility.isTabletDevice(StoreOptionSelectionDialogFragment.this.getActivity())) {
							// Depth 1 stays flush; only depth 2 and deeper are indented by 60dp.
							if (parentId > 1) {
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
								params.leftMargin = px60;
								section.setLayoutParams(params);
							}
						}
						
						//Set some basic descriptions
						((TextView) section.findViewById(R.id.storeoptionsection_header)).setText(childOptionSet.name + " (" + modifier.name +")");
						
						TextView picks = section.findViewById(R.id.storeoptionsection_picks);
						TextView error = section.findViewById(R.id.storeoptionsection_error);
						
						//Set error color
						error.setTextColor(mTheme.textColorErrorSelector(StoreOptionSelectionDialogFragment.this.context));
						
						//This one is always there
						error.setText(IceDescriptions.get("stores", "requiredLabel") + " " + IceNumberManager.formatNumber(childOptionSet.minimumModifiers));
						
						// A differing minimum and maximum shows a range; equal values with a
						// minimum of zero mean the set is optional, so both labels are hidden.
						if (childOptionSet.minimumModifiers != childOptionSet.maximumModifiers) {
							//Range
							picks.setText(pickLabel + " " + IceNumberManager.formatNumber(childOptionSet.minimumModifiers) + " - " + IceNumberManager.formatNumber(childOptionSet.maximumModifiers));
						} else {
							//Are we optional?
							if (childOptionSet.minimumModifiers > 0) {
								picks.setText(pickLabel + " " + IceNumberManager.formatNumber(childOptionSet.minimumModifiers));
							} else {
								picks.setVisibility(View.GONE);
								error.setVisibility(View.GONE);
							}
						}
						
						//Add the adapter section to the wrapper
						GridView grid = section.findViewById(R.id.storeoptionsection_modifiers);
						grid.setAdapter(new StoreOptionSectionAdapter(StoreOptionSelectionDialogFragment.this.getActivity(), childOptionSet, modifierCheckedListener, parentId));
						
						//New section at the end
						parent.addView(section, parent.getChildCount());
					}
				}
				
				//Instead recheck if other modifiers are still valid, now that we have made a selection
				if (optionSet.maximumModifiers > 0) {
					//Reset weight
					int weight = 0;
					
					//Any other modifiers selected
					for (int i = 0; i < modifiers.getChildCount(); i++) {
						View v = modifiers.getChildAt(i);
						
						CheckBox check = v.findViewById(R.id.storeselectionitem_check);
						
						if (check.isChecked()) {
							//Iterate
							weight += optionSet.modifiers.get(i).weight;
						}
						
						// Stops once the maximum is reached; anything checked later is not
						// counted, and the remaining weight is then zero.
						if (weight == optionSet.maximumModifiers) {
							break;
						}
					}
					
					IceLogger.d(TAG, "found checked: " + weight);
					
					// Example: maximum 3 with checked weights 1 and 1 leaves 1, so any unchecked
					// modifier weighing 2 or more is disabled.
					int weightLeft = optionSet.maximumModifiers - weight;
						
					//Have we reached max
					for (int i = 0; i < modifiers.getChildCount(); i++) {
						View v = modifiers.getChildAt(i);
						
						CheckBox check = v.findViewById(R.id.storeselectionitem_check);
						
						if (!check.isChecked()) {
							// On check, modifiers are only ever disabled; re-enabling happens
							// solely on the uncheck path below.
							if (optionSet.modifiers.get(i).weight > weightLeft) {
								//Disable this modifier
								check.setEnabled(false);
								v.setAlpha(0.5f);
							}
						}
					}
				}
			} else {
				IceLogger.d(TAG, "unchecked: " + modifier.name);
				
				//Drop any sections and child sections
				for (OptionSet childOptionSet : modifier.modifierOptionSets) {
					//Log
					IceLogger.d(TAG, "removing: " + childOptionSet.getIdHash() + parentId);
					
					//Remove section from parent
					parent.removeView(sections.findViewById(childOptionSet.getIdHash() + parentId));
					
					//Un-check any children
					childOptionSet.unselectAllChildren();
				}
				
				//Instead recheck if other modifiers are still valid, now that they are unused
				if (optionSet.maximumModifiers > 0) {
					//Reset weight
					int weight = 0;
					
					//Any other modifiers selected
					for (int i = 0; i < modifiers.getChildCount(); i++) {
						View v = modifiers.getChildAt(i);
						
						CheckBox check = v.findViewById(R.id.storeselectionitem_check);
						
						if (check.isChecked()) {
							//Iterate
							weight += optionSet.modifiers.get(i).weight;
						}
						
						if (weight == optionSet.maximumModifiers) {
							break;
						}
					}
					
					IceLogger.d(TAG, "found checked: " + weight);
					
					int weightLeft = optionSet.maximumModifiers - weight;
						
					//Have we reached max
					for (int i = 0; i < modifiers.getChildCount(); i++) {
						View v = modifiers.getChildAt(i);
						
						CheckBox check = v.findViewById(R.id.storeselectionitem_check);
						
						if (!check.isChecked()) {
							// Unchecking frees weight, so each unchecked modifier is re-evaluated
							// and enabled again if it now fits.
							if (optionSet.modifiers.get(i).weight > weightLeft) {
								//Disable this modifier
								check.setEnabled(false);
								v.setAlpha(0.5f);
							} else { 
								//Enable
								check.setEnabled(true);
								v.setAlpha(1);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Builds one section per option set and recurses into the option sets of selected modifiers,
	 * one depth deeper. Depth 0 is the root; a section already present under parentLayout is
	 * reused rather than duplicated.
	 */
	private void loadSections(OptionSet optionSet, OptionSetModifier mod, ViewGroup parentLayout, int parentId) {
		//Section that holds the children
		ViewGroup ret = null;
		
		//Setup some formatting
		int px60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getActivity().getResources().getDisplayMetrics());

		//Make sure we don't already have this section
		if (parentLayout.findViewById(optionSet.getIdHash() + parentId) == null) {
			//Now we need to make a section, and it's classes for the view
			ret = (ViewGroup) this.inflater.inflate(R.layout.store_option_section_layout, null);
			// The id doubles as the lookup key for the checked listener and for valid(); both
			// rebuild it as hash plus depth, so all three must stay in step.
			ret.setId(optionSet.getIdHash() + parentId);
			//For tablets indent later levels
			if (Utility.isTabletDevice(this.getActivity())) {
				if (parentId > 1) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.leftMargin = px60;
					ret.setLayoutParams(params);
				}
			}
			
			//Set some basic descriptions
			TextView title = ret.findViewById(R.id.storeoptionsection_header);
			if (mod != null) {
				title.setText(optionSet.name + " (" + mod.name +")");
			} else {
				title.setText(optionSet.name);
			}
			
			TextView picks = ret.findViewById(R.id.storeoptionsection_picks);
			TextView error = ret.findViewById(R.id.storeoptionsection_error);
			
			//Set error color
			error.setTextColor(this.mTheme.textColorErrorSelector(this.context));
			
			//This one is always there
			error.setText(IceDescriptions.get("stores", "requiredLabel") + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers));
			
			if (optionSet.minimumModifiers != optionSet.maximumModifiers) {
				//Range
				picks.setText(pickLabel + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers) + " - " + IceNumberManager.formatNumber(optionSet.maximumModifiers));
			} else {
				//Are we optional?
				if (optionSet.minimumModifiers > 0) {
					picks.setText(pickLabel + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers));
				} else {
					picks.setVisibility(View.GONE);
					error.setVisibility(View.GONE);
				}
			}
			
			//Add the adapter section to the wrapper
			GridView grid = ret.findViewById(R.id.storeoptionsection_modifiers);
			grid.setAdapter(new StoreOptionSectionAdapter(this.getActivity(), optionSet, this.modifierCheckedListener, parentId));
			
			//New section at the end
			parentLayout.addView(ret, parentLayout.getChildCount());
		}
		
		if (ret == null) {
			//Reuse the section already present
			ret = parentLayout.findViewById(optionSet.getIdHash() + parentId);
		}
		
		//Process any children
		for (OptionSetModifier modifier : optionSet.modifiers) {
			//Only care about selected ones
			if (modifier.selected) {
				//Add an section for each of them
				for (OptionSet child : modifier.modifierOptionSets) {
					//Nest the child inside this section
					loadSections(child, modifier, ret, parentId + 1);
				}
			}
		}
	}
	
	/**
	 * Walks the dirty tree the same way loadSections built it, marking each section whose selected
	 * weight falls below its minimum. Children are only visited under a selected modifier.
	 */
	private boolean valid(OptionSet optionSet, int parentId) {
		boolean ret = true;
		
		//Min test
		if (optionSet.minimumModifiers > 0) {
			//Clear error set
			((ViewGroup) this.view.findViewById(optionSet.getIdHash() + parentId)).setActivated(false);
			
			//The min and max are for the parent object, so it is evaluated AFTER the child objects
			int count = 0;
			
			//Iterate any subsections, which may have found their own selections
			for (OptionSetModifier modifier : optionSet.modifiers) {
				//Only care about selected ones
				if (modifier.selected) {
					// Minimums count weight, not number of picks: two selected modifiers of weight
					// 2 count as 4.
					count += modifier.weight;
					//Each child
					for (OptionSet modModifiers : modifier.modifierOptionSets) {
						//Iterate on group
						if (!valid(modModifiers, parentId + 1)) {
							//Something invalid
							ret = false;
						}
					}
				}
			}
			
			//Now we can test the parent
			if (count < optionSet.minimumModifiers) {
				//Set error on the parent view
				((ViewGroup) this.view.findViewById(optionSet.getIdHash() + parentId)).setActivated(true);
				// Keeps scanning instead of returning so every failing section gets its error
				// state set in one pass.
				ret = false;
			}
		} else {
			//Optional sets still need their selected children checked
			for (OptionSetModifier modifier : optionSet.modifiers) {
				if (modifier.selected) {
					for (OptionSet modModifiers : modifier.modifierOptionSets) {
						if (!valid(modModifiers, parentId + 1)) {
							ret = false;
						}
					}
				}
			}
		}
		
		return ret;
	}

	public interface OnModifierCheckedChangedListener {
		public void onModifierCheckedChanged(OptionSet optionSet, OptionSetModifier modifier, boolean isChecked, int parentId);
	}
	
	public interface OnOptionSetCompletedListener {
		public void onOptionSetCompleted(OptionSet optionSet);
	}
	
	public void setOnOptionSetCompletedListener(OnOptionSetCompletedListener listener) {
		this.optionSetCompletedListener = listener;
	}
}
