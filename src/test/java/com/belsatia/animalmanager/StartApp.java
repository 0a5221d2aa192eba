package com.belsatia.animalmanager;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

/**
 * The launcher's part under Robolectric, run by the README's start command (not by the test run):
 * starts MainActivity, grants the permissions it asks for and prints what comes up.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        startApp();
        System.out.println("Started on top: " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.SetupBtn).getParent();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View button = menu.getChildAt(i);
            System.out.println("Main menu: [" + ((Button) button).getText() + "] "
                    + main.getResources().getResourceEntryName(button.getId()));
        }
    }
}
