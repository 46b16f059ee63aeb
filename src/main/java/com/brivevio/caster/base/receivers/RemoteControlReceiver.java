/*
 * Turns broadcast intents from the media notification controls into playback commands. Each known
 * action string is first mapped to a control code. The code then picks a path: play, next and
 * previous pass their code to the notification manager's handleAction. Stop and disconnect both
 * disconnect the media service, send action 3 to the notification manager, request a notification
 * refresh and stop playback through the application. Any exception during this handling is caught
 * and ignored.
 */
package com.brivevio.caster.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.services.media.control.MediaServiceController;

/**
 * A BroadcastReceiver reserved for local notification based user controls for media playback.
 */

public class RemoteControlReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context,
                          final Intent intent)
    {
        // A null context or intent makes the receiver do nothing.
        if(context != null && intent != null)
        {
            final String action = intent.getAction();

            if(action != null)
            {
                try
                {
                    // The value -1 marks an action that is not recognized; it matches no case in
                    // the second switch, so such a broadcast is ignored.
                    byte controlAction = -1;

                    // A switch on a String compares with equals, so the action must match exactly,
                    // including case.
                    switch(action)
                    {
                        case "com.brivevio.caster.base.MEDIA_ACTION_PLAY":
                        {
                            controlAction = 0;
                            break;
                        }

                        case "com.brivevio.caster.base.MEDIA_ACTION_NEXT":
                        {
                            controlAction = 1;
                            break;
                        }

                        case "com.brivevio.caster.base.MEDIA_ACTION_PREVIOUS":
                        {
                            controlAction = 2;
                            break;
                        }

                        case "com.brivevio.caster.base.MEDIA_ACTION_STOP":
                        {
                            controlAction = 3;
                            break;
                        }

                        case "com.brivevio.caster.base.MEDIA_ACTION_DISCONNECT":
                        {
                            controlAction = 4;
                            break;
                        }
                    }

                    switch(controlAction)
                    {
                        // Codes 0 to 2 reach handleAction unchanged; for example,
                        // MEDIA_ACTION_NEXT maps to 1 and calls handleAction(context, 1).
                        case 0:
                        {
                            MediaNotificationManager.getInstance().handleAction(context, (byte) 0);
                            break;
                        }

                        case 1:
                        {
                            MediaNotificationManager.getInstance().handleAction(context, (byte) 1);
                            break;
                        }

                        case 2:
                        {
                            MediaNotificationManager.getInstance().handleAction(context, (byte) 2);
                            break;
                        }

                        // Stop (3) and disconnect (4) share one path, so both have the same
                        // effect.
                        case 3:
                        case 4:
                        {
                            // These steps run in order. If the application context is not an
                            // ExtendedApp, the cast throws only after the steps before it have
                            // run, and the catch below ends the handling.
                            MediaServiceController.getInstance().disconnect(context);
                            final MediaNotificationManager notificationManager = MediaNotificationManager.getInstance();
                            notificationManager.handleAction(context, (byte) 3);
                            notificationManager.requestRefresh(context);
                            ((ExtendedApp)context.getApplicationContext()).stopPlayback();
                            break;
                        }
                    }
                }

                catch(Exception ignored)
                {

                }
            }
        }
    }
}
