/*
 * Turns contest timing events into spoken announcements through Android TextToSpeech, and can swap
 * phrases for recorded or earlier synthesized audio files. speakContest sends update strings to
 * the intro, preparation, landing-window or periodic window commentary, DoFlightCommentary handles
 * per-second flight and target callouts, and speakLaunch and speakLanding cover flight events; all
 * of them build phrases through speakTime and end in Speak. Speak drops repeats, applies per-voice
 * pitch and rate, picks a file or plain synthesis, and raises isSpeaking and doNotInterrupt, which
 * a receiver registered in onInit clears once the engine queue drains. Nothing is spoken until
 * onInit succeeds, and setPrefs loads the match patterns, which otherwise stay empty.
 */
package com.nordedor.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Acts as its own init listener, so both the engine built in the constructor and one rebuilt by
 * Speak report to onInit, which is the only place that lets speech start.
 */
public class Speech implements TextToSpeech.OnInitListener {
    private static final String TAG = "Speech";

    // Settings
    public boolean isCustomAudioEnabled = false;
    /**
     * With this alone, only pilot names (resource root "names") are looked up as files or
     * synthesized to files; isCustomAudioEnabled extends that to every message.
     */
    public boolean isCustomNamesEnabled = false;

    /**
     * Set to null by ShutdownNew, after which the next Speak call builds a new engine instead of
     * speaking.
     */
    private TextToSpeech mTts = null;
    /**
     * Raised by Speak on each unmuted message and lowered only by the queue-completed receiver, so
     * it means the engine queue has not yet been reported empty.
     */
    private boolean isSpeaking = false;
    /**
     * Set by each unmuted Speak call from its donotinterrupt argument, so the most recent message
     * decides it; cleared together with isSpeaking when the queue drains.
     */
    private boolean doNotInterrupt = false;

    /**
     * Muting suppresses playSilence and speak calls, but Speak still records the last message and
     * can still synthesize to file.
     */
    public boolean isMuted = false;

    /**
     * Gate read by Speak; true only after onInit succeeds with language data present, false again
     * after ShutdownNew.
     */
    private boolean canSpeak = false;

    /**
     * Rate and pitch applied to the window voice, used for contest segment callouts; setPrefs can
     * overwrite both.
     */
    public float WINDOW_SPEED = 1.2f;
    public float WINDOW_PITCH = 1.2f;

    /**
     * Rate and pitch applied to the flight voice, used for launch, landing and per-flight
     * callouts.
     */
    public float FLIGHT_SPEED = 1.4f;
    public float FLIGHT_PITCH = 1.0f;

    /**
     * Last trimmed message passed to the engine; Speak drops a message equal to it, so the same
     * phrase is never queued twice in a row.
     */
    private String sLastMessage = null;

    // Announcements
    public boolean bAnnounceTarget = true;
    /**
     * Switches for each announcement type, read by DoFlightCommentary and DoWindowCommentary;
     * setPrefs loads them.
     */
    public boolean bAnnounceFlight = true;
    public boolean bAnnouncePreWindow = true;
    public boolean bAnnouncePrep = true;
    public boolean bAnnounceWindow = true;
    public boolean bAnnounceLandingWindow = true;

    /**
     * Pattern strings handed to Utils.Match to decide which remaining or elapsed second values get
     * announced in each segment.
     */
    public String mWindowCommentate = "";
    public String mLandingWindowCommentate = "";
    public String mFlightCommentate = "";
    public String mTargetCommentate = "";
    public String mPreWindowCommentate = "";
    public String mPrepCommentate = "";

    /**
     * Pattern most recently used by WindowCommentry, kept for outside readers.
     */
    public String mCurrentCommentate = "";

    // Voice selectors
    public static int WINDOW_VOICE = 0;
    /**
     * Compared with the voice argument of Speak to choose pitch, rate and the resource subfolder;
     * any other value gets pitch and rate 1.0 and no subfolder.
     */
    public static int FLIGHT_VOICE = 1;

    /**
     * Guards the detailed logging throughout the class.
     */
    private static boolean DEBUG = false;

    /**
     * Created in onInit to clear the busy flags; the registered flag lets ShutdownNew unregister
     * it only once.
     */
    private BroadcastReceiver receiver = null;
    private boolean isReceiverRegistered = false;

    /**
     * Folder name from resources under which recorded and generated audio files are looked up and
     * stored.
     */
    String fileRoot;

    /**
     * With a null context nothing is created, and mTts stays null until a later Speak call with a
     * context builds the engine.
     */
    public Speech(Context context) {
        if (DEBUG) Utils.Logi(TAG, "--------------- Init    --------------");
        if (context == null) return;

        fileRoot = context.getString(R.string.app_root);

        // The engine starts asynchronously, so speech stays off until onInit reports success.
        canSpeak = false;
        mTts = new TextToSpeech(context, this);
    }

    /**
     * Stops and releases the engine and unregisters the queue receiver; any exception from either
     * step is swallowed so shutdown always finishes clearing state.
     */
    public void ShutdownNew(Context context) {
        if (DEBUG) Utils.Logi(TAG, "--------------- Shutdown --------------");
        if (mTts != null) {
            try {
                mTts.stop();
                mTts.shutdown();
                mTts = null;
                canSpeak = false;
            } catch (Exception e) {
            }
        }
        // The flag is reset even when context is null and unregistering was skipped.
        if (isReceiverRegistered) {
            if (context != null) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (Exception e) {
                }
            }
            isReceiverRegistered = false;
        }
    }

    /**
     * Reports the flag kept by Speak and the receiver, not the engine's own isSpeaking state.
     */
    public boolean isSpeaking() {
        return isSpeaking;
    }

    /**
     * Announces landing time with the flight voice, flushing the queue; it is skipped while an
     * uninterruptible message plays, unless the contest is in window or landing state (mstate 2 or
     * more).
     */
    public void speakLanding(long Duration, long targetmilliseconds, int mstate, Context context) {
        if (!doNotInterrupt() || (mstate >= 2)) {
            speakTime(context.getString(R.string.landed_at), Duration, 1000, "", true, false, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, true, context);
        }
    }

    //................................................................................
    //................................. speakTime()  .................................
    //................................................................................
    public void speakTime(String prefix, long msec, int prec, String suffix, boolean bLong, boolean singular,
                          int queuetype, int voice, int delay, boolean donotinterrupt, Context context) {
        // Formats a duration in milliseconds as speech, either short ("1:05", "2 minutes", "45")
        // when bLong is false or long with prefix, minutes, seconds, unit words and suffix. When
        // custom audio is off, the long parts are joined into one string and spoken once; when it
        // is on, each part is a separate Speak call so each can match its own audio file. Only the
        // first call uses queuetype and delay; later parts use QUEUE_ADD with no delay so they
        // follow in order.
        int local_min = 0;
        double sec = 0;
        boolean hasspoken = false;
        DecimalFormat form = new DecimalFormat();

        if (context == null) return;

        StringBuilder sMinute = new StringBuilder();
        StringBuilder sSecond = new StringBuilder();
        StringBuilder sShort = new StringBuilder();
        StringBuilder sSpeak = new StringBuilder();

        // Custom audio needs each part spoken separately so recorded files can be matched
        boolean bufferspeech = true;
        if (isCustomAudioEnabled) bufferspeech = false;

        // msec / 100 is integer division, so this truncates to tenths before rounding: 65432 ms
        // gives 654, then 65.4 seconds.
        sec = Math.round(msec / 100);
        sec = sec / 10;

        // prec picks displayed precision: under 100 keeps at least two decimals, under 1000 keeps
        // at least one, and 1000 or more drops the tenths, so 65.4 becomes 65.
        if (prec < 100) {
            form.setMinimumFractionDigits(2);
        } else if (prec < 1000) {
            form.setMinimumFractionDigits(1);
        } else {
            sec = Math.floor(sec);
        }

        // Whole values never show a decimal part, so 60.0 is formatted as "60".
        if (sec % 1 == 0) {
            form.setMinimumFractionDigits(0);
        }

        // The cast applies to sec before the division; 65 seconds gives 1 minute, and sec becomes
        // 5.
        local_min = (int) sec / 60;
        sec = sec % 60;

        // Short form: a minute count with seconds gives "m:ss" (1 minute 5 seconds gives "1:05"),
        // exact minutes give the count and unit word ("2 minutes"), and under a minute only the
        // seconds number.
        if (!bLong) {
            if (local_min > 0) {
                sShort.append(local_min);
                if (sec < 10 && sec > 0) {

                    // Pads single-digit seconds with a leading zero so 5 reads as "05" after the
                    // colon.
                    sShort.append(":").append("0").append(form.format(sec));
                } else if (sec == 0) {
                    sShort.append(" ");
                    // singular forces the singular unit even for counts above one, which callers
                    // use for phrases such as "before a ... window".
                    if (local_min == 1 || singular) {
                        sShort.append(context.getString(R.string.minute));
                    } else {
                        sShort.append(context.getString(R.string.minutes));
                    }
                } else {
                    sShort.append(":").append(form.format(sec));
                }
            } else {
                sShort.append(form.format(sec));
            }

            Speak(sShort.toString(), queuetype, voice, delay, "tts", donotinterrupt, context);
        } else {
            // Long form starts with the prefix, which carries the caller's queue type and delay
            // when spoken on its own.
            if (prefix.length() > 0) {
                if (bufferspeech) {
                    sSpeak.append(prefix);
                } else {
                    Speak(prefix, queuetype, voice, delay, "tts", donotinterrupt, context);
                }
                hasspoken = true;
            }

            // Minutes part; hasspoken decides whether the number starts the sequence (caller's
            // queue type and delay) or is appended.
            if (local_min > 0) {
                if (bufferspeech) {
                    sSpeak.append(" ").append(String.valueOf(local_min));
                } else {
                    if (hasspoken) {
                        Speak(String.valueOf(local_min), TextToSpeech.QUEUE_ADD, voice, 0, "tts", donotinterrupt, context);
                    } else {
                        Speak(String.valueOf(local_min), queuetype, voice, delay, "tts", donotinterrupt, context);
                    }
                }
                if (local_min == 1 || singular) {
                    sMinute.append(context.getString(R.string.minute));
                } else {
                    sMinute.append(context.getString(R.string.minutes));
                }

                // The suffix attaches to the minute phrase only when there are no leftover
                // seconds; otherwise it follows the seconds phrase.
                if (suffix.length() > 0 && sec == 0) {
                    sMinute.append(" ").append(suffix);
                }

                if (bufferspeech) {
                    sSpeak.append(" ").append(sMinute);
                } else {
                    Speak(sMinute.toString(), TextToSpeech.QUEUE_ADD, voice, 0, "tts", donotinterrupt, context);
                }
                sMinute.setLength(0);
                hasspoken = true;
            }

            // Seconds part; after a minute count the seconds unit word is left out, so 65 seconds
            // reads "1 minute 5".
            if (sec > 0) {
                if (bufferspeech) {
                    sSpeak.append(" ").append(form.format(sec));
                } else {
                    if (hasspoken) {
                        Speak(form.format(sec), TextToSpeech.QUEUE_ADD, voice, 0, "tts", donotinterrupt, context);
                    } else {
                        Speak(form.format(sec), queuetype, voice, delay, "tts", donotinterrupt, context);
                    }
                }

                // Exactly one second with no minutes reads with the singular unit; singular also
                // forces it for other values.
                if (sec == 1) {
                    if ((prec < 1000) && ((10 * sec) % 10) != 0) {
                        if (local_min < 1) {
                            sSecond.append(context.getString(R.string.seconds));
                        }
                    } else {
                        if (local_min < 1) {
                            sSecond.append(context.getString(R.string.second));
                        }
                    }
                } else if (singular) {
                    if (local_min < 1) {
                        sSecond.append(context.getString(R.string.second));
                    }
                } else {
                    if (local_min < 1) {
                        sSecond.append(context.getString(R.string.seconds));
                    }
                }

                if (suffix.length() > 0) {
                    if (sSecond.length() == 0) {
                        sSecond.append(suffix);
                    } else {
                        sSecond.append(" ").append(suffix);
                    }
                }

                if (bufferspeech) {
                    sSpeak.append(" ").append(sSecond);
                } else {
                    Speak(sSecond.toString(), TextToSpeech.QUEUE_ADD, voice, 0, "tts", donotinterrupt, context);
                }
            } else if (local_min == 0) {

                if (bufferspeech) {
                    sSpeak.append(" ").append(form.format(sec));
                } else {
                    if (hasspoken) {
                        Speak(form.format(sec), TextToSpeech.QUEUE_ADD, voice, 0, "tts", donotinterrupt, context);
                    } else {
                        Speak(form.format(sec), queuetype, voice, delay, "tts", donotinterrupt, context);
                    }
                }

                sSecond.append(context.getString(R.string.seconds));
                if (suffix.length() > 0) {
                    if (sSecond.length() == 0) {
                        sSecond.append(suffix);
                    } else {
                        sSecond.append(" ").append(suffix);
                    }
                }
                if (bufferspeech) {
                    sSpeak.append(" ").append(sSecond);
                } else {
                    Speak(sSecond.toString(), TextToSpeech.QUEUE_ADD, voice, 0, "tts", donotinterrupt, context);
                }
            }

            // Speak the buffered text
            if (bufferspeech) {
                Speak(sSpeak.toString(), queuetype, voice, delay, "tts", donotinterrupt, context);
            }

        }
    }

    /**
     * Builds the intro announcement: intro countdown, window length, round and heat numbers, pilot
     * list, task name and description, window number and scoring rules. The first window (index 0)
     * also gets the pilot list, scoring and a repeat of round and heat. It returns early with no
     * context, no task list, no tasks or no task.
     */
    public void speakIntro(int delay, Task task, Contest contest, Context context) {
        if (context == null) return;
        if (contest.TheTaskList == null) return;
        if (task == null || contest.TheTaskList.getTasks() == null) return;

        // The intro time flushes anything still queued and carries the delay.
        // Everything after it appends.
        speakTime("", contest.TheContestState.mCurrentIntroTime * 1000, 1000, "", true, false, TextToSpeech.QUEUE_FLUSH, WINDOW_VOICE,
                delay, true, context);

        // Window length is given in seconds and converted to milliseconds; singular and the window
        // suffix make it read as a duration before the window word.
        speakTime(context.getString(R.string.before_a), task.getWindowTime() * 1000, 1000, context.getString(R.string.window), true, true, TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, true, context);

        // Round and heat are spoken only when there is more than one task or flight group, since a
        // single one needs no numbering.
        if (contest.TheTaskList.getTasks().size() > 1) {
            speakRound(contest.TheTaskList.getCurrentTask().getIndex(), context);
        }

        if (contest.TheContestSettings.getFlightGroups() > 1) {
            speakGroup(contest.TheContestState.mCurrentFlightGroupIndex, context);
        }

        if (contest.TheContestState.mCurrentFlightWindowIndex == 0) {
            speakPilotList(Strings.PilotMatrixString(false, contest), context);
        }

        speakTaskInfo(task, context);

        // Window position ("2 of 3 windows") is spoken only for tasks with more than one window.
        if (task.getWindowMultiplier() > 1) {
            speakWindow(task.getWindowMultiplier(), contest.TheContestState.mCurrentFlightWindowIndex, context);
        }

        if (contest.TheContestState.mCurrentFlightWindowIndex == 0) {
            speakScoreMode(task, context);
            if (contest.TheTaskList.getTasks().size() > 1) {
                speakRound(contest.TheTaskList.getCurrentTask().getIndex(), context);
            }
            if (contest.TheContestSettings.getFlightGroups() > 1) {
                speakGroup(contest.TheContestState.mCurrentFlightGroupIndex, context);
            }
        }
    }

    /**
     * Speaks the round word and a one-based round number taken from the zero-based index.
     */
    private void speakRound(int index, Context context) {
        if (context == null) return;
        Speak(context.getString(R.string.round), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        Speak(index + 1 + "", TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
    }

    /**
     * Speaks the one-based window number, the joining word, the total count and the plural window
     * word as four appended messages.
     */
    private void speakWindow(int count, int currentFlightWindowIndex, Context context) {
        if (context == null) return;
        Speak(String.valueOf(currentFlightWindowIndex + 1), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        Speak(context.getString(R.string.of), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        Speak(String.valueOf(count), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        Speak(context.getString(R.string.windows), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
    }

    /**
     * Heat letters are spoken as the phonetic word for the group index, quoted and ended with a
     * period.
     */
    private void speakGroup(int group, Context context) {
        if (context == null) return;
        Speak(context.getString(R.string.heat), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        Speak("\"" + Strings.getPhoeneticFromInt(group) + ".\"", TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
    }

    /**
     * Score mode 0 with more than one scored flight announces the top-flights rule and mode 1 the
     * last-flights rule; the maximum flights rule is added whenever a maximum above zero is set.
     * Plural resources pick wording from the count.
     */
    private void speakScoreMode(Task task, Context context) {
        if (context == null) return;
        if (task.getScoreMode() == 0 && task.getScoreFlights() > 1) {
            Speak(
                    context.getResources().getQuantityString(R.plurals.ScoreTopFlights, task.getScoreFlights(), task.getScoreFlights())
                    , TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        } else if (task.getScoreMode() == 1) {
            Speak(
                    context.getResources().getQuantityString(R.plurals.ScoreLastFlights, task.getScoreFlights(), task.getScoreFlights())
                    , TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        }
        if (task.getMaxFlights() > 0) {
            Speak(
                    context.getResources().getQuantityString(R.plurals.MaximumFlights, task.getMaxFlights(), task.getMaxFlights())
                    , TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        }
    }


    /**
     * Builds the preparation announcement: preparation length, then the same round, heat, pilot
     * list, task and scoring sequence as the intro, ending with the preparation-time sentence.
     * Both branches below read the same setting, so the preparation time is the time between tasks
     * for every group.
     */
    public void speakPrep(int delay, Task task, Contest contest, Context context) {
        if (contest.TheTaskList == null || contest.TheTaskList.getTasks() == null || contest.TheTaskList.getTaskManager() == null) return;
        if (task == null) return;

        int mPrepTime;

        if (contest.TheContestState.mCurrentFlightGroupIndex == 0) {
            mPrepTime = contest.TheContestSettings.getTimeBetweenTasks();
        } else {
            mPrepTime = contest.TheContestSettings.getTimeBetweenTasks();
        }

        // Flushes the queue so the preparation announcement replaces any leftover speech; the
        // delay goes only on this first message.
        speakTime(context.getString(R.string.beginning), mPrepTime * 1000, 1000, context.getString(R.string.preparation_time), true, true, TextToSpeech.QUEUE_FLUSH, WINDOW_VOICE, delay, true, context);


        if (contest.TheTaskList.getTasks().size() > 1) {
            speakRound(contest.TheTaskList.getCurrentTask().getIndex(), context);
        }

        if (contest.TheContestSettings.getFlightGroups() > 1) {
            speakGroup(contest.TheContestState.mCurrentFlightGroupIndex, context);
        }

        if (contest.TheContestState.mCurrentFlightWindowIndex == 0) {
            speakPilotList(Strings.PilotMatrixString(false, contest), context);
        }

        speakTaskInfo(task, context);

        if (task.getWindowMultiplier() > 1) {
            speakWindow(task.getWindowMultiplier(), contest.TheContestState.mCurrentFlightWindowIndex, context);
        }

        if (contest.TheContestState.mCurrentFlightWindowIndex == 0) {
            speakScoreMode(task, context);
            if (contest.TheTaskList.getTasks().size() > 1) {
                speakRound(contest.TheTaskList.getCurrentTask().getIndex(), context);
            }
            if (contest.TheContestSettings.getFlightGroups() > 1) {
                speakGroup(contest.TheContestState.mCurrentFlightGroupIndex, context);
            }
        }

        Speak(context.getString(R.string._this_is_preparation_time), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
    }

    /**
     * The period after the task name makes the engine pause before the description.
     */
    private void speakTaskInfo(Task task, Context context) {
        Speak(task.getName() + ".", TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
        Speak(task.getDescription(), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "tts", true, context);
    }

    /**
     * Splits the pilot string at periods and speaks each non-empty trimmed piece under the "names"
     * root, so pilot names can use their own recorded files.
     */
    private void speakPilotList(String pilotList, Context context) {
        StringTokenizer tokens = new StringTokenizer(pilotList, ".");
        String s;
        while (tokens.hasMoreTokens()) {
            s = tokens.nextToken().trim();
            if (s.length() > 0) {
                Speak(s, TextToSpeech.QUEUE_ADD, WINDOW_VOICE, 0, "names", true, context);
            }
        }
    }


    /**
     * Appends a long-form target time to the flight voice queue after whatever is already queued.
     */
    public void speakTarget(String sTarget, long fulltargetmillis, Context context) {
        speakTime(sTarget, fulltargetmillis, 1000, "", true, false, TextToSpeech.QUEUE_ADD, FLIGHT_VOICE, 0, true, context);
    }

    /**
     * Dispatches one contest update: "INTRO", "LAND" and "PREP" trigger their full announcements,
     * other non-empty text is spoken as is, and an empty string falls back to periodic window
     * commentary. The delay is in milliseconds of leading silence so speech follows the window
     * tone. It returns early if any argument but flight is null.
     */
    public void speakContest(StringBuilder sRetUpdate, Flight flight, Task task, Contest contest, Context context) {
        if (task == null || sRetUpdate == null || contest == null || context == null) return;

        int delay = 0;
        // Launching within the buzzer in the landing window (mstate 3) means no delay; otherwise
        // the window (2) waits the full tone, landing window (3) half the tone, states above 3
        // none, and prep or pre-window half. With a 1000 ms tone, mstate 3 gives 500 ms.
        if (task != null && task.isLaunchWithinBuzzer() && contest.TheContestState.mstate == 3) {
            delay = 0;
        } else if (task != null) {
            if (contest.TheContestState.mstate == 2) {
                delay = task.getWindowToneDuration();
            } else if (contest.TheContestState.mstate == 3) {
                delay = task.getWindowToneDuration() / 2;
            } else if (contest.TheContestState.mstate >= 2) {
                delay = 0;
            } else {
                delay = task.getWindowToneDuration() / 2;
            }
        }

        if ("INTRO".equals(sRetUpdate.toString())) {
            speakIntro(delay, task, contest, context);
        } else if ("LAND".equals(sRetUpdate.toString())) {
            speakLandingWindow(delay, task, context);
        } else if ("PREP".equals(sRetUpdate.toString())) {
            // Preparation is announced only while preparation seconds remain; at zero it is
            // skipped.
            if (contest.TheContestState.mDerivedSegmentSeconds > 0)
                speakPrep(delay, task, contest, context);
        } else if (sRetUpdate.length() > 0) {
            Speak(sRetUpdate.toString(), TextToSpeech.QUEUE_ADD, WINDOW_VOICE, delay, "tts", true, context);
        } else if (task.getWindowMultiplier() > 0) {
            DoWindowCommentary(flight, task, contest.TheContestSettings.getTargetCountFor(), contest, context);
        }
    }

    /**
     * Appends the landing window length with its singular suffix; the delay lets it follow the
     * tone.
     */
    public void speakLandingWindow(int delay, Task task, Context context) {
        if (context == null) return;
        speakTime(context.getString(R.string.all_aircraft_must_land_within), task.getLandingWindow() * 1000, 1000,
                Strings.getsLandingWindow(context), true, true, TextToSpeech.QUEUE_ADD, WINDOW_VOICE, delay, true, context);
    }

    /**
     * Flushes the queue so an announcer message interrupts whatever is playing.
     */
    public void speakAnnouncement(String sAnnouncer, String sSpeak, int voice, Context context) {
        Speak(sAnnouncer + " " + sSpeak, TextToSpeech.QUEUE_FLUSH, voice, 0, "tts", true, context);
    }


    /**
     * Says the launch word, flushing the queue, then any target with a warning if it can't be
     * reached in the remaining window time. It does nothing while an uninterruptible message plays
     * before the window (mstate below 2). Both messages allow interruption.
     */
    public void speakLaunch(Flight flight, Task task, Contest contest, Context context) {
        if (context == null || contest == null) return;
        if (doNotInterrupt() && contest.TheContestState.mstate < 2) return;

        StringBuilder sSpeak = new StringBuilder();
        sSpeak.append(context.getString (R.string.launch));

        long trgt = 0;
        if (task != null) {
            trgt = task.getCurrentTargetFull();
        }
        
        // A target of zero or less means there is no target, so only the launch word is said.
        if (trgt > 0) {
            Speak(sSpeak.toString(), TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, "tts", false, context);
            sSpeak.setLength(0);

            // When launches within the buzzer count, the tone length is added to the remaining
            // time before the target is judged unreachable.
            long buzzerAllowance = 0;
            if (task != null) {
                if (task.isLaunchWithinBuzzer()) {
                    buzzerAllowance = task.getWindowToneDuration();
                }
                // Target is in milliseconds and remaining time in seconds: a 180000 ms target with
                // 150 seconds and no allowance left gives 180000 > 150000, so it is unreachable.
                if (trgt > (contest.TheContestState.mDerivedSeconds * 1000 + buzzerAllowance)) {
                    if (task.isMustMakeTarget()) {
                        sSpeak.append(context.getString(R.string._must_make_unreachable_target)).append(" ");
                    } else {
                        sSpeak.append(context.getString(R.string._unreachable_target));
                    }
                } else {
                    if (task.isMustMakeTarget()) {
                        sSpeak.append(context.getString(R.string._must_make_target)).append(" ");
                    } else {
                        sSpeak.append(context.getString(R.string._target));
                    }
                }

                speakTime(sSpeak.toString(), trgt, 1000, "", true, false, TextToSpeech.QUEUE_ADD, FLIGHT_VOICE, 0, false, context);
            }
        } else {
            Speak(sSpeak.toString(), TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, "tts", false, context);
        }
    }

    /**
     * Appends a target reached message to the flight voice queue.
     */
    public void speakTargetReached(Context context) {
        if (context == null) return;
        Speak(context.getString(R.string._target_reached), TextToSpeech.QUEUE_ADD, FLIGHT_VOICE, 0, "tts", false, context);
    }

    //................................................................................
    //................................... Speak Engine .................................
    //................................................................................

    // QUEUE_FLUSH       all messages
    // QUEUE_ADD         appended
    public void Speak(String sMessage, int lngQueueType, int voice, int delay, String resroot, boolean donotinterrupt, Context context) {
        // Sends one message to the engine. It drops null or repeated messages, sets pitch and rate
        // for the voice, and maps the resource root to a subfolder. If file use is on, it plays
        // the first file found among recorded mp3, recorded wav and generated wav. Otherwise it
        // speaks the text and, with file use on, synthesizes it to a file that onInit's listener
        // later moves into the generated location. When the engine is missing it builds a new one
        // and this message is lost.
        if (context == null) return;

        if (mTts != null && sMessage != null && canSpeak) {

            // Trimming makes spacing variants count as repeats and removes leading spaces left by
            // speakTime's buffer.
            sMessage = sMessage.trim();

            if (DEBUG) Utils.Logd(TAG, "sMessage='" + sMessage + "'" + " voice=" + voice + " delay=" + delay + " isspeaking=" + mTts.isSpeaking());

            // A muted message still becomes sLastMessage, so repeating it after unmuting is also
            // dropped.
            if (sMessage.equals(sLastMessage)) {
                if (DEBUG)
                    Utils.Logw(TAG, "----------- IGNORE REPEATED MESSAGE: " + sLastMessage);
                return;
            }

            if (DEBUG) Utils.Logd(TAG, sMessage);

            // Busy flags are raised only when sound will actually play, so muting never blocks
            // later commentary.
            if (!isMuted) {
                setDoNotInterrupt(donotinterrupt);
                isSpeaking = true;
            }
            sLastMessage = sMessage;

            float pitch = 1.0f;
            float speed = 1.0f;

            // Setup voice and speed
            if (voice == WINDOW_VOICE) {
                pitch = WINDOW_PITCH;
                speed = WINDOW_SPEED;
            } else if (voice == FLIGHT_VOICE) {
                pitch = FLIGHT_PITCH;
                speed = FLIGHT_SPEED;
            }

            String sMessageCleaned = null;

            boolean isResource = false;

            // Has resource root defined?
            Utils.Logw(TAG, "resroot=" + resroot);
            // "tts" messages get a voice subfolder and clean() (spaces to underscores); "names"
            // messages keep the root and use cleanname() (spaces to hyphens). Any other root
            // leaves the cleaned name null.
            if (resroot != null) {
                // Speaking standard message or name?
                if (resroot.equals("tts")) {
                    if (voice == WINDOW_VOICE) {
                        resroot = "tts/window_voice";
                    } else if (voice == FLIGHT_VOICE) {
                        resroot = "tts/flight_voice";
                    }
                    sMessageCleaned = clean(sMessage);
                } else if (resroot.equals("names")) {
                    sMessageCleaned = cleanname(sMessage);
                }
            }

            // Is the use of audio file or android TTS enabled?
            if ((resroot != null) && (isCustomAudioEnabled || (resroot.equals("names") && isCustomNamesEnabled))) {
                if (DEBUG)
                    Utils.Logd(TAG, "Attempt to use RECORDED mp3 file from:'" + fileRoot + "/" + resroot + "/recorded/" + sMessageCleaned + ".mp3'");
                if (Utils.FileExistsAbs(fileRoot + "/" + resroot + "/recorded", sMessageCleaned + ".mp3")) {
                    // Using RECORDED mp3 file
                    if (DEBUG) Utils.Logd(TAG, "Using RECORDED mp3 file");
                    isResource = true;
                    // addSpeech binds a bracketed token to the file, and the token is then passed
                    // to speak so the engine plays the file instead of reading the text.
                    mTts.addSpeech("[" + resroot + "/" + sMessageCleaned + "]", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + "/" + resroot + "/recorded/" + sMessageCleaned + ".mp3");
                } else {
                    if (Utils.FileExistsAbs(fileRoot + "/" + resroot + "/recorded", sMessageCleaned + ".wav")) {
                        // Using RECORDED wav file
                        if (DEBUG) Utils.Logd(TAG, "Using RECORDED wav file");
                        isResource = true;
                        mTts.addSpeech("[" + resroot + "/" + sMessageCleaned + "]", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + "/" + resroot + "/recorded" + "/" + sMessageCleaned + ".wav");
                    } else if (Utils.FileExistsAbs(fileRoot + "/" + resroot, sMessageCleaned + ".wav")) {
                        // Using generated wav file
                        if (DEBUG) Utils.Logd(TAG, "Using generated wav file");
                        isResource = true;
                        mTts.addSpeech("[" + resroot + "/" + sMessageCleaned + "]", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + "/" + resroot + "/" + sMessageCleaned + ".wav");
                    } else if (DEBUG) {
                        Utils.Loge(TAG, "NO RESOURCE FOUND!!");
                    }
                }
            }

            // Pitch and rate are engine-wide settings, so they are set again before every message
            // to match its voice.
            mTts.setPitch(pitch);
            mTts.setSpeechRate(speed);

            HashMap<String, String> params = new HashMap<>();

            // Ring stream when audio is redirected to a connected headset, otherwise the music stream
            if (InterfaceManager.isAudioRedirect() && InterfaceManager.isHeadsetConnected()) {
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
            } else {
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            }

            // Leading silence; the message itself is then queued after it
            if (delay > 0) {
                if (!isMuted) mTts.playSilence(delay, lngQueueType, params);
                lngQueueType = TextToSpeech.QUEUE_ADD;
            }

            if (isResource) {
                // Play the audio resource
                if (DEBUG) Utils.Logd(TAG, "play from resource " + sMessageCleaned);
                if (!isMuted) mTts.speak("[" + resroot + "/" + sMessageCleaned + "]", lngQueueType, params);
            } else {
                // Use the textToSpeech
                if (DEBUG) Utils.Logd(TAG, "Speaking '" + sMessageCleaned + "'");
                if (!isMuted) mTts.speak(sMessage, lngQueueType, params);
                // Without a matching file, the text is synthesized into the private "ttsOutput"
                // folder; the utterance id of root and cleaned name tells onUtteranceCompleted
                // where to move it, so the next identical message finds a generated wav.
                if ((resroot != null) && (isCustomAudioEnabled || (resroot.equals("names") && isCustomNamesEnabled))) {
                    File fFile = context.getDir("ttsOutput", Context.MODE_PRIVATE);
                    if (DEBUG) Utils.Logd(TAG, "synthesizeToFile " + fFile.getAbsolutePath() + "/" + sMessageCleaned + ".wav");
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, resroot + "/" + sMessageCleaned);
                    mTts.synthesizeToFile(sMessage, params, fFile.getAbsolutePath() + "/" + sMessageCleaned + ".wav");
                }
            }
        } else if (mTts == null) {
            if (DEBUG) Utils.Logd(TAG, "Speak() exiting: mTts == null, create new TextToSpeech");
            mTts = new TextToSpeech(context, this);
        } else if (!canSpeak) {
            if (DEBUG) Utils.Logd(TAG, "Speak() exiting: !canSpeak");
        } else if (sMessage == null) {
            if (DEBUG) Utils.Logd(TAG, "Speak() exiting: sMessage == null");
        }
    }


    /**
     * Turns a message into a file name: spaces become underscores and periods, double quotes,
     * commas and apostrophes are removed. Null stays null.
     */
    private String clean(String s) {
        String r = s;
        if (r == null) return null;
        r = r.replace(" ", "_");
        r = r.replace(".", "");
        r = r.replace("\"", "");
        r = r.replace(",", "");
        r = r.replace("'", "");
        return r;
    }

    /**
     * Same as clean but spaces become hyphens, used for pilot name files.
     */
    private String cleanname(String s) {
        String r = s;
        if (r == null) return null;
        r = r.replace(" ", "-");
        r = r.replace(".", "");
        r = r.replace("\"", "");
        r = r.replace(",", "");
        r = r.replace("'", "");
        return r;
    }

    /**
     * Stops current and queued speech without releasing the engine; the busy flags are left for
     * the receiver to clear.
     */
    public void stop() {
        if (mTts != null) {
            mTts.stop();
        }
    }

    public boolean doNotInterrupt() {
        return doNotInterrupt;
    }

    public void setDoNotInterrupt(boolean donotinterrupt) {
        doNotInterrupt = donotinterrupt;
    }

    /**
     * True only when nothing is queued and no uninterruptible message is active; flight commentary
     * uses it so per-second callouts never overlap.
     */
    private boolean canSpeak() {
        return (!isSpeaking() && !doNotInterrupt());
    }

    //----------------------------------------------------------------------------------------------
    // Default TTS Commentary
    public void DoFlightCommentary(Flight flight, Task task, int targetCountFor, boolean targetCountUp, Contest contest, Context context) {
        // Runs once per second of a flight: target commentary comes first when target
        // announcements are on, target time remains and either the pattern matches the remaining
        // seconds or the countdown threshold is reached. Otherwise flight duration is announced on
        // matching seconds. Nothing is said while the engine is busy.
        if (contest == null || contest.TheFlightList.getCurrentFlight() == null) return;
        if (!canSpeak()) return;

        int mTargetSeconds;
        long lCurrentFlightDuration;

        mTargetSeconds = (int) (flight.getTargetRemaining() / 1000);
        lCurrentFlightDuration = flight.getDurationRounded();

        if (bAnnounceTarget && mTargetSeconds > 0 && (Utils.Match(mTargetCommentate, mTargetSeconds) || (targetCountFor >= mTargetSeconds))) {
            if (task != null) {
                TargetCommentary(flight, task, targetCountFor, targetCountUp, contest.TheContestState.mDerivedSeconds, context);
            }
        } else if (bAnnounceFlight && Utils.Match(mFlightCommentate, (int) (lCurrentFlightDuration / 1000))) {
            FlightCommentary(lCurrentFlightDuration, context);
        }
    }

    /**
     * Matching the previous second too means the pattern is dense here, so the short form keeps
     * each callout brief; a single match gets the long form with units.
     */
    private void FlightCommentary(long duration, Context context) {
        if (Utils.Match(mFlightCommentate, (int) (duration / 1000) - 1)) {
            speakTime("", duration, 1000, "", false, false, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
        } else {
            speakTime("", duration, 1000, "", true, false, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
        }
    }

    /**
     * Announces progress toward the target. Inside the countdown zone (pattern matches the
     * previous second, or remaining target seconds are at most targetCountFor) it uses short form;
     * outside it uses long form. Count-up mode speaks elapsed flight time; count-down mode speaks
     * remaining target time. Target reminders use "unreachable" wording when the target can't be
     * made in the remaining window.
     */
    private void TargetCommentary(Flight flight, Task task, int targetCountFor, boolean targetCountUp, int derivedseconds, Context context) {
        if (task == null) return;
        if (flight == null) return;
        long lCurrentFlightDuration = flight.getDurationRounded();
        String sTarget = Strings.getsTarget(context);
        int mTargetSeconds = (int) (flight.getTargetRemaining() / 1000);
        long fulltargetmillis = task.getCurrentTargetFull();



        if (DEBUG) Utils.Logd(TAG, "TargetCommentary(derivedseconds=" + derivedseconds + "): " +
                "lCurrentFlightDuration=" + lCurrentFlightDuration +
                " sTarget=" + sTarget +
                " mTargetSeconds=" + mTargetSeconds +
                " fulltargetmillis=" + fulltargetmillis
        );
        if (mTargetSeconds > derivedseconds && task.isMustMakeTarget()) {
            sTarget = Strings.getsUnreachable(context) + " " + sTarget;
        }

        // Count-up in the zone: on multiples of 10 seconds the full duration, plus a target
        // reminder if more than 5 seconds and more than targetCountFor remain; on multiples of 5
        // the full duration; otherwise only seconds within the minute. 75 seconds gives "1:15"; 77
        // seconds gives 77000 % 60000 = 17000, so "17".
        if (Utils.Match(mTargetCommentate, mTargetSeconds - 1) || (targetCountFor >= mTargetSeconds)) {
            if (targetCountUp) {
                if (((lCurrentFlightDuration / 1000) % 10) == 0) {
                    speakTime("", lCurrentFlightDuration, 1000, "", false, true, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
                    if (mTargetSeconds > 5 && targetCountFor < mTargetSeconds) {
                        speakTarget(sTarget, fulltargetmillis, context);
                    }
                } else if (((lCurrentFlightDuration / 1000) % 5) == 0) {
                    speakTime("", lCurrentFlightDuration, 1000, "", false, true, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
                } else {
                    speakTime("", (lCurrentFlightDuration % 60000), 1000, "", false, true, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
                }
            } else {
                speakTime("", mTargetSeconds * 1000, 1000, "", false, true, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
            }

        } else {
            // Outside the zone, count-up speaks the full duration and adds the target whenever
            // remaining target seconds are a multiple of 10 and above the countdown threshold;
            // count-down speaks the remaining target time with the target phrase as suffix.
            if (targetCountUp) {
                speakTime("", lCurrentFlightDuration, 1000, "", true, false, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
                if ((mTargetSeconds % 10) == 0 && targetCountFor < mTargetSeconds) {
                    speakTarget(sTarget, fulltargetmillis, context);
                }
            } else {
                speakTime("", mTargetSeconds * 1000, 1000, sTarget, true, true, TextToSpeech.QUEUE_FLUSH, FLIGHT_VOICE, 0, false, context);
            }
        }
    }


    /**
     * Periodic segment commentary, picked by contest state and each state's announce switch and
     * pattern. It does nothing when no contest or task is given.
     */
    public void DoWindowCommentary(Flight flight, Task task, int targetCountFor, Contest contest, Context context) {
        if (task == null) return;
        if (contest == null) return;

        int derivedsegmentremaining = contest.TheContestState.mDerivedSegmentSeconds;
        int mTargetSeconds = 0;

        if (flight != null) {
            mTargetSeconds = (int) (flight.getTargetRemaining() / 1000);
        }

        // States: 0 = prep, 1 = pre-window, 2 = window, 3 = landing window
        if ((contest.TheContestState.mstate == 2 &&
                contest.TheFlightList.getCurrentFlight() != null &&
                mTargetSeconds < targetCountFor &&
                derivedsegmentremaining >= mTargetSeconds &&
                mTargetSeconds > 0) ||
                (isSpeaking() && derivedsegmentremaining > 15 && contest.TheContestState.mstate == 2)) {
            // Do nothing
        } else if (contest.TheContestState.mstate == 0 && bAnnouncePrep && derivedsegmentremaining > 0) {
            WindowCommentry(derivedsegmentremaining, mPrepCommentate, Strings.getsPrep(context), true, 0, context);
        } else if (contest.TheContestState.mstate == 1 && bAnnouncePreWindow) {
            WindowCommentry(derivedsegmentremaining, mPreWindowCommentate, Strings.getsToWindow(context), false, 0, context); // To Window
        } else if (contest.TheContestState.mstate == 2 && bAnnounceWindow) {
            // At the very first second of the window (remaining equals full window time), the
            // announcement waits the tone length so it follows the start buzzer.
            if (derivedsegmentremaining != task.getWindowTime()) {
                WindowCommentry(derivedsegmentremaining, mWindowCommentate, Strings.getsWindow(context), true, 0, context);
            } else {
                WindowCommentry(derivedsegmentremaining, mWindowCommentate, Strings.getsWindow(context), true, task.getWindowToneDuration(), context);
            }
        } else if (contest.TheContestState.mstate == 3 && bAnnounceLandingWindow) {
            // At the first second of the landing window the delay is half the tone length,
            // matching the landing-window delay in speakContest.
            if (derivedsegmentremaining != task.getLandingWindow()) {
                WindowCommentry(derivedsegmentremaining, mLandingWindowCommentate, Strings.getsLandingWindow(context), true, 0, context);
            } else {
                WindowCommentry(derivedsegmentremaining, mLandingWindowCommentate, Strings.getsLandingWindow(context), true, task.getWindowToneDuration() / 2, context);
            }
        }
    }

    /**
     * Speaks the remaining segment time when the pattern matches it: short form if the previous
     * second also matches or one second remains, long form with the segment message otherwise.
     * Value 1 always uses the short form, so the last second is just the number.
     */
    private void WindowCommentry(int Value, String sMatch, String Message, boolean singular, int delay, Context context) {
        // Don't queue the message while an uninterruptible one is being spoken
        if (doNotInterrupt && isSpeaking()) return;

        mCurrentCommentate = sMatch;

        if (Utils.Match(sMatch, Value)) {
            if (Utils.Match(sMatch, Value - 1) || ((Value - 1) == 0)) {
                speakTime("", Value * 1000, 1000, "", false, singular, TextToSpeech.QUEUE_FLUSH, WINDOW_VOICE, delay, true, context);
            } else {
                speakTime("", Value * 1000, 1000, Message, true, singular, TextToSpeech.QUEUE_FLUSH, WINDOW_VOICE, delay, true, context);
            }
        }
    }

    // Implements TextToSpeech OnInitListener
    @Override
    public void onInit(int status) {
        // Only a successful init of an existing engine with the shared app context continues;
        // otherwise canSpeak stays false and Speak stays silent.
        if (mTts == null || InterfaceManager.getContext() == null || status != TextToSpeech.SUCCESS) {
            return;
        }
        // Missing language data prompts the user to install it and leaves speech disabled.
        if (mTts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_MISSING_DATA) {
            InterfaceManager.alertInstallTTSData();
        } else {
            // Clears both busy flags whenever the engine reports that its queue is empty; this is
            // the only place isSpeaking goes back to false.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED)) {
                        if (mTts != null) {
                            isSpeaking = false;
                            setDoNotInterrupt(false);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
            // Registered on the app context from InterfaceManager, while ShutdownNew unregisters
            // with the context it is given.
            InterfaceManager.getContext().registerReceiver(receiver, filter);
            isReceiverRegistered = true;
            // Utterance ids are set only for synthesizeToFile in Speak, so this handles finished
            // synthesized files. An id "a/b/c" gives source ttsOutput/c.wav and target
            // fileRoot/a/b/c.wav under external storage, the generated-wav location Speak checks
            // next.
            mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    String cleanedUtteranceId = clean(utteranceId);
                    // Move the synthesized file from the private output dir to the resource tree
                    File fFile = InterfaceManager.getContext().getDir("ttsOutput", Context.MODE_PRIVATE);
                    String[] lastUtterance = cleanedUtteranceId.split("/");
                    String sFile = fFile.getAbsolutePath() + "/" + lastUtterance[lastUtterance.length - 1] + ".wav";
                    StringBuilder path = new StringBuilder();
                    for (String part : lastUtterance) {
                        path.append("/").append(part);
                    }
                    String sToFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + path + ".wav";
                    // A failed move is logged only in debug mode; the file stays in ttsOutput and
                    // will be synthesized again.
                    if ((Utils.FileExists(sFile) && Utils.FileMove(sFile, sToFile))) {
                    } else if (Utils.FileExists(sFile) && DEBUG) {
                        Utils.Loge(TAG, " OnUtteranceCompletedListener: cannot move " + sFile + " to " + sToFile);
                    }
                }
            });
            // Set last, after the receiver and listener exist, so no message is spoken before
            // completion tracking is in place.
            canSpeak = true;
        }
    }


    // Set global sound variables according to preference values
    public void setPrefs(Context context) {
        // Loads sound settings from shared preferences, with the current field values as defaults
        // for flags, pitches and rates, and string resources as defaults for the match patterns.
        // It should run before commentary, because the patterns start empty.
        if (context == null) return;

        // Casts assume the stored types match the defaults; the key names must stay in step with
        // whatever writes these preferences.
        isCustomAudioEnabled = (boolean) SharedPreferenceManager.getValue("bEnableManageAudio", isCustomAudioEnabled, context);
        isCustomNamesEnabled = (boolean) SharedPreferenceManager.getValue("bEnableManageNames", isCustomNamesEnabled, context);

        FLIGHT_PITCH = (float) SharedPreferenceManager.getValue("FLIGHT_PITCH", FLIGHT_PITCH, context);
        FLIGHT_SPEED = (float) SharedPreferenceManager.getValue("FLIGHT_SPEED", FLIGHT_SPEED, context);
        WINDOW_PITCH = (float) SharedPreferenceManager.getValue("WINDOW_PITCH", WINDOW_PITCH, context);
        WINDOW_SPEED = (float) SharedPreferenceManager.getValue("WINDOW_SPEED", WINDOW_SPEED, context);

        bAnnounceFlight = (boolean) SharedPreferenceManager.getValue("bAnnounceFlight_V2", bAnnounceFlight, context);
        bAnnounceWindow = (boolean) SharedPreferenceManager.getValue("bAnnounceWindow_V2", bAnnounceWindow, context);
        bAnnounceLandingWindow = (boolean) SharedPreferenceManager.getValue("bAnnounceLandingWindow_V2", bAnnounceLandingWindow, context);
        bAnnouncePreWindow = (boolean) SharedPreferenceManager.getValue("bAnnouncePreWindow_V2", bAnnouncePreWindow, context);
        bAnnouncePrep = (boolean) SharedPreferenceManager.getValue("bAnnouncePrep_V2", bAnnouncePrep, context);
        bAnnounceTarget = (boolean) SharedPreferenceManager.getValue("bAnnounceTarget_V2", bAnnounceTarget, context);

        mFlightCommentate = (String) SharedPreferenceManager.getValue("FlightCommentate_V2", context.getString(R.string.FlightCommentate), context);
        mWindowCommentate = (String) SharedPreferenceManager.getValue("WindowCommentate_V2", context.getString(R.string.WindowCommentate), context);
        mPreWindowCommentate = (String) SharedPreferenceManager.getValue("PreWindowCommentate_V2", context.getString(R.string.PreWindowCommentate), context);
        mPrepCommentate = (String) SharedPreferenceManager.getValue("PrepCommentate_V2", context.getString(R.string.PrepCommentate), context);
        mLandingWindowCommentate = (String) SharedPreferenceManager.getValue("LandingWindowCommentate_V2", context.getString(R.string.LandingWindowCommentate), context);
        mTargetCommentate = (String) SharedPreferenceManager.getValue("TargetCommentate_V2", context.getString(R.string.TargetCommentate), context);
    }

}
