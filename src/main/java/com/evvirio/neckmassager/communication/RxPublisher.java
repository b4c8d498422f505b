/*
 * Provides one app-wide message bus: publish wraps a name and optional content in RxMessage and
 * pushes it into onMessage. Because PublishSubject keeps no history, only subscribers present at
 * that moment receive a message.
 */
package com.evvirio.neckmassager.communication;

import io.reactivex.subjects.PublishSubject;

public class RxPublisher {
  private static RxPublisher sInstance;

  public final PublishSubject<RxMessage> onMessage = PublishSubject.create();

  private RxPublisher() { }

  /**
   * RxMessage is a non-static inner class, so building one from outside needs an RxPublisher
   * instance; the String overloads of publish build it internally.
   */
  public class RxMessage {
    private String mMessage;
    private Object mContent;

    public String getMessage() {
      return mMessage;
    }

    public Object getContent() {
      return mContent;
    }

    public RxMessage(String message, Object content) {
      this.mMessage = message;
      this.mContent = content;
    }

    public RxMessage(String message) {
      this(message, null);
    }
  }

  public static RxPublisher getInstance() {
    if(sInstance == null) {
      sInstance = new RxPublisher();
    }
    return sInstance;
  }

  public void publish(RxMessage message) {
    this.onMessage.onNext(message);
  }

  public void publish(String message, Object content) {
    this.onMessage.onNext(new RxMessage(message, content));
  }

  public void publish(String message) {
    this.publish(message, null);
  }
}
