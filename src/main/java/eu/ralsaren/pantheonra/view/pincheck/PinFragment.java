/*
 * Hosts a pin pad whose controller is built once in the constructor and receives this fragment's
 * views in onCreateView. The constructor gives the controller an empty pin and four PinKeyListener
 * instances, each bound to the controller and told apart by the codes 0 to 3. onCreate can restore
 * a saved pin into the controller. onCreateView then wires the inflated buttons and the license
 * image to those listeners, so key presses go to the controller's listeners.
 */
package eu.ralsaren.pantheonra.view.pincheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.pinpad.PinKeyListener;
import app.pinpad.PinPadView;

import si.a1.blagajna.R;

/**
 * Small fragment wrapper around the PinPadView controller.
 */
public class PinFragment extends Fragment 
{

    /**
     * Instance of PinPadView, the main controller
     */
    public final PinPadView pinController;

    /**
     * The controller exists before any view does, so onCreate can write a restored pin into it;
     * its view fields stay unset until onCreateView runs.
     */
    public PinFragment() {
        PinPadView controller = new PinPadView();
        controller.pin = "";
        controller.digitListener = new PinKeyListener(controller, 0);
        controller.loginListener = new PinKeyListener(controller, 1);
        controller.deleteListener = new PinKeyListener(controller, 2);
        controller.infoListener = new PinKeyListener(controller, 3);
        pinController = controller;
    }
    
    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // A saved "pin" entry replaces the empty pin from the constructor, and updateDisplay is
        // called; with no Bundle or no such key the pin stays empty.
        if(savedInstanceState != null && savedInstanceState.containsKey("pin")) {
            // restore pin text
            pinController.pin = savedInstanceState.getString("pin");
            pinController.updateDisplay();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_pin_entry, container, false);
        PinPadView controller = pinController;
        controller.rootView = rootView;
        controller.pinFragment = this;
        controller.activity = getActivity();
        controller.pinDisplay = (TextView) controller.rootView.findViewById(R.id.pinText);

        controller.clearButton = (Button) controller.rootView.findViewById(R.id.buttonDelete);
        controller.submitButton = (Button) controller.rootView.findViewById(R.id.buttonEnter);

        // all digit buttons share one listener
        PinKeyListener loginKeyListener = controller.digitListener;
        // Despite its name, loginKeyListener holds digitListener; loginListener goes only to the
        // enter button below.
        PinPadView.setupButton(controller.rootView, R.id.buttonN0, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN1, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN2, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN3, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN4, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN5, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN6, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN7, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN8, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonN9, loginKeyListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonEnter, controller.loginListener);
        PinPadView.setupButton(controller.rootView, R.id.buttonDelete, controller.deleteListener);

        // The license image gets the fourth listener and is enabled explicitly so it accepts
        // clicks.
        ImageView poweredByUrl = (ImageView) controller.rootView.findViewById(R.id.license_info);
        poweredByUrl.setEnabled(true);
        poweredByUrl.setOnClickListener(controller.infoListener);
        return rootView;
    }
}
