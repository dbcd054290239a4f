package smile.android.api.listeners;

import android.content.Intent;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

public class NewMessagesControl {

  public static String SESSION_NEW_MESSAGES = "sesNewMessages";
  public static String GROUP_NEW_MESSAGES = "groupNewMessages";
  public static String EXTERNAL_NEW_MESSAGES = "externalNewMessages";
  public static String QUEUE_NEW_MESSAGES = "queueNewMessages";

  private static NewMessagesControl singleton;
  private static final Hashtable<SessionInfo, Integer> sesNewMessages = new Hashtable<>();
  private static final Hashtable<SessionInfo, Integer> groupNewMessages = new Hashtable<>();
  private static final Hashtable<SessionInfo, Integer> externalNewMessages = new Hashtable<>();
  private static final Hashtable<SessionInfo, Integer> queueNewMessages = new Hashtable<>();

  private NewMessagesControl() {}

  public static synchronized NewMessagesControl getInstance() {
    if (singleton == null) {
      singleton = new NewMessagesControl();
    }
    return singleton;
  }

  public void checkNewMessages() {
    if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
      return;
    }
    if (notificationObserver == null) {
      initNotificationObserver();
    }
    notificationObserver.onNext(true);
  }

  private PublishSubject<Boolean> notificationObserver;

  private void initNotificationObserver() {
    this.notificationObserver = PublishSubject.create();
    notificationObserver
        .debounce(500, TimeUnit.MILLISECONDS)
        .switchMap(k -> Observable.just(true))
        .subscribe(
            k -> {

              ClientSingleton.getClassSingleton().getClientConnector();

              long countExternal = 0;
              if (!ClientSingleton.getClassSingleton().isWithChannels()) {
                // get external new messages
                countExternal =
                    ClientSingleton.getClassSingleton()
                        .getSessiontInfosStream()
                        .parallel()
                        .mapToLong(
                            s -> {
                              return ClientSingleton.getClassSingleton().getMissedCallsCount(s);
                            })
                        .sum();
              }

              // get queue new messages
              final long countQueue =
                  ClientSingleton.getClassSingleton()
                      .getSessiontInfosStream()
                      .parallel()
                      .filter((s) -> s.isChannel())
                      .mapToLong(
                          s -> {
                            return ClientSingleton.getClassSingleton().getNewMessagesCount(s);
                          })
                      .sum();

              // get group new messages
              final long countGroup =
                  ClientSingleton.getClassSingleton()
                      .getSessiontInfosStream()
                      .parallel()
                      .filter((s) -> !s.isChannel() && s.isGroup())
                      .mapToLong(
                          s -> {
                            return ClientSingleton.getClassSingleton().getNewMessagesCount(s);
                          })
                      .sum();

              // get private sessions new messages
              final long countSes =
                  ClientSingleton.getClassSingleton()
                      .getSessiontInfosStream()
                      .parallel()
                      .filter(
                          (s) ->
                              (s.getStatus() == -3)
                                  || (s.getStatus() == -4)
                                  || (s.getStatus() == -5)
                                  || (s.getStatus() == -6))
                      .mapToLong(
                          s -> {
                            return ClientSingleton.getClassSingleton().getNewMessagesCount(s);
                          })
                      .sum();

              // get served session new messages
              final long countServSes =
                  ClientSingleton.getClassSingleton()
                      .getSessiontInfosStream()
                      .parallel()
                      .filter(
                          s ->
                              (s.getStatus() == -1)
                                  || ((s.getStatus() == 0
                                          || s.getStatus() == 1)
                                      && s.getParties().size() == 1))
                      .mapToLong(
                          s -> {
                            return ClientSingleton.getClassSingleton().getNewMessagesCount(s);
                          })
                      .sum();

              final Intent intent = new Intent(Constants.CHECK_NEW_MESSAGES);
              intent.putExtra(GROUP_NEW_MESSAGES, countGroup);
              intent.putExtra(SESSION_NEW_MESSAGES, (countServSes + countSes));
              intent.putExtra(EXTERNAL_NEW_MESSAGES, countExternal);
              intent.putExtra(QUEUE_NEW_MESSAGES, countQueue);
              ClientSingleton.getApplicationContext().sendBroadcast(intent);
            },
            error -> {
              error.printStackTrace();
            });
  }
}
