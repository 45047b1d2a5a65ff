/*
 * A compound Android view that shows a room thermostat and sends the user's changes to it: a
 * set-point with up and down buttons, the current room temperature, and segmented controls for fan
 * speed and operating mode. build inflates the layout and wires the temperature buttons. The
 * setters supply the configuration, thermostat extra info and view index. updateThermostatLayout
 * then creates the fan and mode buttons, and updateThermostat applies incoming status to them.
 * Every user action ends in sendThermostatCommand, which builds a JSON command and passes it to
 * RoomControlsGateway. The click handlers and status updates share selectedTemperature,
 * mTempScale, commandInProgress and the formatter, so extra info must be set before
 * updateThermostatLayout, and that must run before updateThermostat indexes the button arrays.
 */
package com.tornelia.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;
import com.tornelia.icedroidplus.core.domain.RoomControlsControl;
import com.tornelia.icedroidplus.core.domain.RoomControlsThermExtra;
import com.tornelia.icedroidplus.core.domain.ThermostatStatus;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.edison.RoomControlsGateway;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ThermostatControl extends LinearLayout
{
    public static final String TAG = "ThermostatControl";
    /**
     * The pending delayed send of the set-point. Each temperature click replaces it, so only the
     * latest press within the delay window is sent.
     */
    private Runnable mSendTemperatureRunnable;
    private Handler mSendTemperatureCommandHandler;

    /**
     * Values placed in the "commandType" field of the JSON built by sendThermostatCommand.
     */
    private static final String COMMAND_THERM_ENABLE = "thermEnable";
    private static final String COMMAND_FAN_MODE = "thermFanMode";
    private static final String COMMAND_TEMP = "thermTargetTemp";
    private static final String COMMAND_TEMP_SCALE = "thermTempScale";

    public static final String DEGREE_SYMBOL = "\u00ba";
    /**
     * Appended to every displayed temperature and compared case-insensitively with mTempScale to
     * decide whether Celsius rules (half steps, Celsius bounds) apply.
     */
    public static final String DEGREE_F = DEGREE_SYMBOL + "F";
    public static final String DEGREE_C = DEGREE_SYMBOL + "C";

    /**
     * Milliseconds, used twice: the quiet time after the last click before the set-point is sent,
     * and the time after sending before commandInProgress is cleared.
     */
    private static final int TEMP_COMMAND_DELAY = 2000;

    private View view;

    /**
     * Used both to filter incoming status by its viewID and to pick the entry of
     * configuration.views whose id goes into each command.
     */
    private int viewIndex;

    /**
     * Locale-dependent; updateThermostat switches its fraction digits between 0 and 1. The same
     * formatted string is displayed and sent as the command value.
     */
    private DecimalFormat tempDisplayFormatter;

    /**
     * Passed to both segmented controls in updateThermostatLayout.
     */
    private int maxWidth;
    private int maxHeight;

    private RoomControlsConfiguration configuration;

    private IceThemeUtils mTheme = new IceThemeUtils();
    private SharedPreferences settings;

    /**
     * Starts empty, so until a status carries tempScale the controls use whole-degree steps and
     * Fahrenheit bounds, and temperatures show with no suffix.
     */
    private String mTempScale = "";
    /**
     * True from a temperature click until TEMP_COMMAND_DELAY after the resulting send; while true,
     * updateThermostat does not overwrite the set-point, so a pending user edit is not replaced by
     * older status.
     */
    private boolean commandInProgress = false;


    private LinearLayout temperatureContainer;
    private TextViewPlus temperatureLabel;
    private TextViewPlus temperature;
    private ImageButton temperatureUp, temperatureDown;

    private LinearLayout currentContainer;
    private TextViewPlus currentLabel;
    private TextViewPlus powerLabel;
    private TextViewPlus fanLabel;
    private TextViewPlus current;

    private DynamicSegmentedControl fan;
    private DynamicSegmentedControl mode;

    /**
     * Parallel arrays: button ii pairs with listener ii, which setFanMode and setMode rely on when
     * they reattach listeners.
     */
    private RadioButtonPlus[] fanButtons;
    private RadioButtonPlus[] modeButtons;

    private CompoundButton.OnCheckedChangeListener[] fanModeListeners;
    private CompoundButton.OnCheckedChangeListener[] operatingModeListeners;

    private RoomControlsThermExtra extraThermInfo;
    /**
     * The set-point being edited; seeded from status target or room temperature and changed in
     * place by the up and down buttons.
     */
    private float selectedTemperature;

    /**
     * Every constructor calls build, which casts the context to Activity, so the view must be
     * created with an Activity context or a ClassCastException is thrown.
     */
    public ThermostatControl(Context context)
    {
        super(context);
        build(context);
    }

    public ThermostatControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build(context);
    }

    public ThermostatControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        build(context);
    }

    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    /**
     * Must be set before any command can be sent while a tag is present, because
     * sendThermostatCommand reads roomNumber and views from it.
     */
    public void setConfiguration(RoomControlsConfiguration configuration) { this.configuration = configuration; }

    public void setThermExtraInfo(RoomControlsThermExtra extraInfo)
    {
        extraThermInfo = extraInfo;
        IceLogger.d(TAG, "Set the therm extra");
    }

    public void setViewIndex(int viewIndex) { this.viewIndex = viewIndex; }

    /**
     * The cast assumes NumberFormat returns a DecimalFormat for the configured locale;
     * setMinimumFractionDigits is later called on it.
     */
    private void build(Context context)
    {
        tempDisplayFormatter = (DecimalFormat) NumberFormat.getInstance( GlobalSettings.getInstance().getLocale());
        settings = getContext().getSharedPreferences(getContext().getString(R.string.general_preferences), Context.MODE_PRIVATE);

        // Inflating with this view as root attaches the layout to it, so findViewById on view
        // searches this control's children.
        view = LayoutInflater.from(getContext()).inflate(R.layout.thermostat_layout, this);

        powerLabel = (TextViewPlus) view.findViewById(R.id.thermostat_powerlabel);
        temperatureContainer = (LinearLayout) view.findViewById(R.id.thermostat_temperaturecontainer);
        // Both containers start invisible and fade in only once updateThermostat has a temperature
        // to show.
        temperatureContainer.setAlpha(0);

        temperatureLabel = (TextViewPlus) view.findViewById(R.id.thermostat_temperaturelabel);
        temperature = (TextViewPlus) view.findViewById(R.id.thermostat_temperature);

        temperatureDown = (ImageButton) view.findViewById(R.id.thermostat_temperaturedown);
        temperatureDown.setBackground(mTheme.roomControlsCircleButtonBgSelector(getContext()));
        // Worked example with half degrees in Celsius and minimum 18: from 21.5 one press gives
        // 21.0; from 18.0 it gives 17.5, which is raised back to 18.0. In Fahrenheit 68 becomes
        // 67. Only the minimum is checked here.
        temperatureDown.setOnClickListener(v -> {
            // Adjust the temperature
            commandInProgress = true;
            // Don't allow 0.5 selections if degrees F.
            if (extraThermInfo != null && extraThermInfo.AllowHalfDegreesCelsius && mTempScale.equalsIgnoreCase(DEGREE_C)) {
                // A half-degree step applies only when the extra info allows it and the scale is
                // Celsius. Otherwise the step is one degree. Without extra info no bounds are
                // enforced.
                selectedTemperature -= .5;
            } else {
                selectedTemperature -= 1;
            }
            IceLogger.d(TAG, "Temp now: " + selectedTemperature);
            if (extraThermInfo == null) {
                // No configured bounds to enforce.
            } else if (mTempScale.equalsIgnoreCase(DEGREE_C)) {
                if (selectedTemperature < extraThermInfo.minimumCelsius) {
                    selectedTemperature = (float) extraThermInfo.minimumCelsius;
                }
                IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumCelsius);
                IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumCelsius);
            } else {
                if (selectedTemperature < extraThermInfo.minimumFahrenheit) {
                    selectedTemperature = extraThermInfo.minimumFahrenheit;
                }
                IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumFahrenheit);
                IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumFahrenheit);
            }
            // The display updates at once; the command is deferred below.
            this.temperature.setText(tempDisplayFormatter.format(selectedTemperature) + mTempScale);
            // Cancelling the previous send restarts the window: three presses within two seconds
            // produce one command carrying the final value.
            mSendTemperatureCommandHandler.removeCallbacks(mSendTemperatureRunnable);
            // The runnable reads selectedTemperature when it runs, not when it was created, so it
            // sends the latest value.
            mSendTemperatureRunnable = () -> {
                // Send temperature command.
                sendThermostatCommand(COMMAND_TEMP, tempDisplayFormatter.format(selectedTemperature));
                // Clearing waits a further delay after sending. A press at 0 s is sent at 2 s and
                // unblocks status updates at 4 s.
                mSendTemperatureCommandHandler.postDelayed(() -> {
                    // Clear the command.
                    IceLogger.d(TAG, "Clearing command");
                    commandInProgress = false;
                }, TEMP_COMMAND_DELAY);
            };
            mSendTemperatureCommandHandler.postDelayed(mSendTemperatureRunnable, TEMP_COMMAND_DELAY);
        });

        temperatureUp = (ImageButton) view.findViewById(R.id.thermostat_temperatureup);
        temperatureUp.setBackground(mTheme.roomControlsCircleButtonBgSelector(getContext()));
        // Mirrors the down button but only clamps to the maximum; from 29.5 °C with maximum 30 and
        // half degrees, one press gives 30.0 and a second stays at 30.0.
        temperatureUp.setOnClickListener(v -> {
            // Adjust the temperature
            commandInProgress = true;
            // Don't allow 0.5 selections if degrees F.
            if (extraThermInfo != null && extraThermInfo.AllowHalfDegreesCelsius && mTempScale.equalsIgnoreCase(DEGREE_C)) {
                selectedTemperature += .5;
            } else {
                selectedTemperature += 1;
            }
            if (extraThermInfo == null) {
                // No configured bounds to enforce.
            } else if (mTempScale.equalsIgnoreCase(DEGREE_C)) {
                if (selectedTemperature > extraThermInfo.maximumCelsius) {
                    selectedTemperature = (float) extraThermInfo.maximumCelsius;
                }
                IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumCelsius);
                IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumCelsius);
            } else {
                if (selectedTemperature > extraThermInfo.maximumFahrenheit) {
                    selectedTemperature = extraThermInfo.maximumFahrenheit;
                }
                IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumFahrenheit);
                IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumFahrenheit);
            }
            this.temperature.setText(tempDisplayFormatter.format(selectedTemperature) + mTempScale);
            mSendTemperatureCommandHandler.removeCallbacks(mSendTemperatureRunnable);
            mSendTemperatureRunnable = () -> {
                // Send temperature command.
                sendThermostatCommand(COMMAND_TEMP, tempDisplayFormatter.format(selectedTemperature));
                mSendTemperatureCommandHandler.postDelayed(() -> {
                    // Clear the command.
                    IceLogger.d(TAG, "Clearing command");
                    commandInProgress = false;
                }, TEMP_COMMAND_DELAY);
            };
            mSendTemperatureCommandHandler.postDelayed(mSendTemperatureRunnable, TEMP_COMMAND_DELAY);
        });

        currentContainer = (LinearLayout) view.findViewById(R.id.thermostat_currentcontainer);
        currentContainer.setAlpha(0);

        currentLabel = (TextViewPlus) view.findViewById(R.id.thermostat_currentlabel);
        current = (TextViewPlus) view.findViewById(R.id.thermostat_current);
        fanLabel = (TextViewPlus) view.findViewById(R.id.thermostat_fanlabel);

        // A Handler built without a Looper binds to the constructing thread's looper, here the UI
        // thread, so the posted runnables touch views on that thread.
        mSendTemperatureCommandHandler = new SendTemperatureCommandHandler((Activity) context);
        mSendTemperatureCommandHandler.post(mSendTemperatureRunnable);
    }


    /**
     * Rebuilds both segmented controls; removeAllViews first keeps repeated calls from duplicating
     * buttons, and the button and listener arrays are replaced each time.
     */
    public void updateThermostatLayout(){

        fan = (DynamicSegmentedControl)view.findViewById(R.id.thermostat_fan);
        fan.setOrientation(HORIZONTAL);
        fan.removeAllViews();
        fan.setMaxWidth(maxWidth);

        mode = (DynamicSegmentedControl)view.findViewById(R.id.thermostat_mode);
        mode.setOrientation(HORIZONTAL);
        mode.removeAllViews();
        mode.setMaxWidth(maxWidth);

        if (extraThermInfo != null) {
            powerLabel.setText(extraThermInfo.operatingModeLabel);
            temperatureLabel.setText(extraThermInfo.setTempLabel);
            currentLabel.setText(extraThermInfo.currentTempLabel);
            fanLabel.setText(extraThermInfo.fanSpeedLabel);

            // Fan Listeners...
            fanModeListeners = new CompoundButton.OnCheckedChangeListener[extraThermInfo.fanModes.size()];
            fanButtons = new RadioButtonPlus[extraThermInfo.fanModes.size()];
            for (int ii = 0; ii < extraThermInfo.fanModes.size(); ii++) {
                final int index = ii;
                fanModeListeners[ii] = (buttonView, isChecked) -> {
                    if (isChecked) {
                        IceLogger.d(TAG, "FAN onCheckChangedListener ii:" + index);
                        sendThermostatCommand(COMMAND_FAN_MODE, extraThermInfo.fanModes.get(index).value);
                    }
                };
                // Button position ii matches list index ii, which updateThermostat relies on when
                // it maps a status value back to fanButtons[ii].
                fanButtons[ii] = fan.addButton(ii, extraThermInfo.fanModes.get(ii).label);
                fanButtons[ii].setOnCheckedChangeListener(fanModeListeners[ii]);
            }

            // Operating Listeners...
            operatingModeListeners = new CompoundButton.OnCheckedChangeListener[extraThermInfo.operationModes.size()];
            modeButtons = new RadioButtonPlus[extraThermInfo.operationModes.size()];
            for(int ii = 0;ii < extraThermInfo.operationModes.size();ii++){
                final int index = ii;
                operatingModeListeners[ii] = (buttonView, isChecked) -> {
                    if (isChecked) {
                        IceLogger.d(TAG, "MODE onCheckChangedListener ii:" + index);
                        sendThermostatCommand(COMMAND_THERM_ENABLE, extraThermInfo.operationModes.get(index).value);
                    }
                };
                modeButtons[ii] = mode.addButton(ii, extraThermInfo.operationModes.get(ii).label);
                modeButtons[ii].setOnCheckedChangeListener(operatingModeListeners[ii]);
            }
        } else {
            // Without extra info fixed labels and buttons are used. Position matters:
            // updateThermostat maps fan codes "0" to "3" and mode codes "0" and "1" to these
            // indexes.
            powerLabel.setText("POWER");
            temperatureLabel.setText("SET TEMPERATURE");
            currentLabel.setText("CURRENT");
            fanLabel.setText("FAN SPEED");

            fanModeListeners = new CompoundButton.OnCheckedChangeListener[4];
            fanButtons = new RadioButtonPlus[4];
            fanButtons[0] = fan.addButton("OFF");
            fanModeListeners[0] = (buttonView, isChecked) -> {
                if(isChecked){
                    sendThermostatCommand(COMMAND_FAN_MODE,"off");
                }
            };
            fanButtons[0].setOnCheckedChangeListener(fanModeListeners[0]);

            fanButtons[1] = fan.addButton("LOW");
            fanModeListeners[1] = (buttonView, isChecked) -> {
                if(isChecked){
                    sendThermostatCommand(COMMAND_FAN_MODE,"low");
                }
            };
            fanButtons[1].setOnCheckedChangeListener(fanModeListeners[1]);

            fanButtons[2] = fan.addButton("MED");
            fanModeListeners[2] = (buttonView, isChecked) -> {
                if(isChecked){
                    sendThermostatCommand(COMMAND_FAN_MODE,"med");
                }
            };
            fanButtons[2].setOnCheckedChangeListener(fanModeListeners[2]);

            fanButtons[3] = fan.addButton("HIGH");
            fanModeListeners[3] = (buttonView, isChecked) -> {
                if(isChecked){
                    sendThermostatCommand(COMMAND_FAN_MODE,"high");
                }
            };
            fanButtons[3].setOnCheckedChangeListener(fanModeListeners[3]);

            operatingModeListeners = new CompoundButton.OnCheckedChangeListener[2];
            modeButtons = new RadioButtonPlus[2];
            modeButtons[0] = mode.addButton("OFF");
            operatingModeListeners[0] = (buttonView, isChecked) -> {
                if(isChecked){
                    sendThermostatCommand(COMMAND_THERM_ENABLE,"off");
                }
            };
            modeButtons[0].setOnCheckedChangeListener(operatingModeListeners[0]);

            modeButtons[1] = mode.addButton("ON");
            operatingModeListeners[1] = (buttonView, isChecked) -> {
                if(isChecked){
                    sendThermostatCommand(COMMAND_THERM_ENABLE,"on");
                }
            };
            modeButtons[1].setOnCheckedChangeListener(operatingModeListeners[1]);
        }
        // Sent on every layout rebuild, taking the scale from the app settings rather than from
        // the thermostat status.
        sendThermostatCommand(COMMAND_TEMP_SCALE, GlobalSettings.getInstance().isCelsius() ? "celsius" : "fahrenheit");
    }

    /**
     * A status with a null viewID applies to every control; one with a viewID applies only when it
     * equals viewIndex.
     */
    public void updateThermostat(ThermostatStatus thermStatus){
        // if we have a view ID that isn't the current view id for this control then don't update.
        if (thermStatus.viewID != null && !(thermStatus.viewID == viewIndex)) {
            return;
        }

        // With extra info the first operation mode whose value equals userMode is selected, and no
        // match leaves the selection unchanged. Without it only "0" and "1" are recognised,
        // mapping to the OFF and ON positions.
        if(thermStatus.userMode != null){
            if (extraThermInfo != null) {
                IceLogger.d(TAG, "userMode: " + thermStatus.userMode);
                for (int ii = 0; ii < extraThermInfo.operationModes.size(); ii++) {
                    if (thermStatus.userMode.equals(extraThermInfo.operationModes.get(ii).value)) {
                        IceLogger.d(TAG, "Found correct user mode:" + extraThermInfo.operationModes.get(ii).value + " number: " + ii);
                        // modeButtons must come from the same operationModes list, or the index
                        // may be out of range.
                        setMode(modeButtons[ii]);
                        break;
                    }
                }
            } else {
                switch (thermStatus.userMode) {
                    case "0":
                        setMode(modeButtons[0]);
                        break;
                    case "1":
                        setMode(modeButtons[1]);
                        break;
                    default:
                        break;
                }
            }
        }

        // Same matching scheme as the mode block: configured values when extra info exists,
        // otherwise codes "0" to "3" for OFF, LOW, MED and HIGH.
        if(thermStatus.fanSpeed != null) {
            if (extraThermInfo != null) {
                IceLogger.d(TAG, "fanSpeed: " + thermStatus.fanSpeed);
                for (int ii = 0; ii < extraThermInfo.fanModes.size(); ii++) {
                    if (thermStatus.fanSpeed.equals(extraThermInfo.fanModes.get(ii).value)) {
                        IceLogger.d(TAG, "Found correct fan mode:" + extraThermInfo.fanModes.get(ii).value + " number: " + ii);
                        setFanMode(fanButtons[ii]);
                        break;
                    }
                }
            } else {
                if(thermStatus.fanSpeed != null) {
                    switch (thermStatus.fanSpeed) {
                        case "0":
                            setFanMode(fanButtons[0]);
                            break;
                        case "1":
                            setFanMode(fanButtons[1]);
                            break;
                        case "2":
                            setFanMode(fanButtons[2]);
                            break;
                        case "3":
                            setFanMode(fanButtons[3]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // "celsius" in any case gives Celsius, and any other non-empty value gives Fahrenheit; a
        // null or empty value keeps the previous scale.
        if(!Utility.isStringNullOrEmpty(thermStatus.tempScale)) {
            mTempScale = thermStatus.tempScale.equalsIgnoreCase("celsius") ? DEGREE_C : DEGREE_F;
        }

        // Example: 21.5 shows as "21.5" with half degrees in Celsius, but as "22" with zero
        // fraction digits, since DecimalFormat rounds half-even by default.
        if (extraThermInfo != null && extraThermInfo.AllowHalfDegreesCelsius && mTempScale.equalsIgnoreCase(DEGREE_C)) {
            tempDisplayFormatter.setMinimumFractionDigits(1);
            tempDisplayFormatter.setMaximumFractionDigits(1);
        } else {
            tempDisplayFormatter.setMinimumFractionDigits(0);
            tempDisplayFormatter.setMaximumFractionDigits(0);
        }

        // Skipped while a user edit is pending. Float.parseFloat throws NumberFormatException if
        // targetTemp is not numeric.
        if(thermStatus.targetTemp != null && !commandInProgress){
            selectedTemperature = Float.parseFloat(thermStatus.targetTemp);
            temperature.setText(tempDisplayFormatter.format(Float.parseFloat(thermStatus.targetTemp))+mTempScale);
            temperatureContainer.animate().alpha(1);
        }
        // Room temperature is shown only when this same status also carries tempScale.
        if(thermStatus.roomTemp != null && thermStatus.tempScale != null){
            current.setText(tempDisplayFormatter.format(Float.parseFloat(thermStatus.roomTemp)) + mTempScale);
            currentContainer.animate().alpha(1);
            // If no set-point has been displayed yet, the room temperature seeds it so the up and
            // down buttons have a starting value.
            if (Utility.isStringNullOrEmpty(temperature.getText().toString())) {
                selectedTemperature = Float.parseFloat(thermStatus.roomTemp);
                temperature.setText(tempDisplayFormatter.format(selectedTemperature)+mTempScale);
                temperatureContainer.animate().alpha(1);
            }
        }
    }

    /**
     * Nothing is sent unless the view's tag is a RoomControlsControl, whose id becomes controlID.
     * A tag of another type throws ClassCastException, and viewIndex must be a valid index into
     * configuration.views.
     */
    private void sendThermostatCommand(String command, String value){
        IceLogger.d(TAG, "Send Command: " + command + " Value: " + value);
        RoomControlsControl tag = (RoomControlsControl)getTag();
        if(tag != null) {

            JSONBuilder builder = new JSONBuilder();
            builder.addField("roomID", configuration.roomNumber);
            builder.addField("viewID", Integer.toString(configuration.views.get(viewIndex).id));
            builder.addField("controlID", tag.id);
            builder.addField("commandType", command);
            builder.addField("value", value);

            RoomControlsGateway.getInstance().sendCommand(builder.toString());
        }
    }

    /**
     * Listeners are detached while the button is checked and then reattached, so selecting a
     * segment to reflect status does not send that value back as a command. A null button does
     * nothing, and every fanButtons entry must be non-null.
     */
    private void setFanMode(RadioButtonPlus button){
        IceLogger.d(TAG, "called setFanMode");
        if (button != null) {
            for (RadioButtonPlus fanButton : fanButtons) {
                fanButton.setOnCheckedChangeListener(null);
            }
            button.setChecked(true);
            for (int ii = 0; ii < fanButtons.length; ii++) {
                fanButtons[ii].setOnCheckedChangeListener(fanModeListeners[ii]);
            }
        }
    }

    /**
     * Same detach, check and reattach sequence as setFanMode, applied to the operating-mode
     * buttons.
     */
    private void setMode(RadioButtonPlus button) {
        IceLogger.d(TAG, "called setMode");
        if (button != null) {
            for (RadioButtonPlus modeButton : modeButtons){
                modeButton.setOnCheckedChangeListener(null);
            }
            button.setChecked(true);
            for(int ii = 0;ii < modeButtons.length;ii++){
                modeButtons[ii].setOnCheckedChangeListener(operatingModeListeners[ii]);
            }
        }
    }

    /**
     * Static with a WeakReference, so the handler holds no strong reference to the Activity.
     * Runnables posted to it run directly and never reach handleMessage, which only delegates to
     * the base implementation while the Activity is still reachable.
     */
    private static class SendTemperatureCommandHandler extends Handler
    {
        private final WeakReference<Activity> mActivity;

        public SendTemperatureCommandHandler(Activity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Activity activity = mActivity.get();
            if (activity != null)
            {
                super.handleMessage(msg);

            }
        }
    }
}
