package ru.SybeNia.ui;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Thread that sends an empty message to the handler every second while running
 */
public final class RefreshThread extends Thread {
    private StartActivity activity;
    volatile int state = 1;
    private Handler handler;

    RefreshThread(StartActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
      // Posts an empty message about once a second while state is 1. Setting any other value, even
      // before the thread runs, ends the loop after the current sleep. An interrupt is only logged
      // and does not stop the loop.
      while(state==1) {
        try {
          Thread.sleep(DateUtils.SECOND_IN_MILLIS);
        } catch (InterruptedException e) {
          Log.e("ERROR", "Thread Interrupted");
        }
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);
      }
    }
  }
