/*
 * A FIFO queue drained by one lazily started worker thread, which passes each item to the
 * consumer. enqueue adds under the items lock, starts a worker if none exists, and notifies it. An
 * idle worker waits up to waitTimeout ms and exits if nothing arrives, clearing consumerThread so
 * the next enqueue starts a new one. Instances come only from ConsumerHolder.build.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;
import java.util.LinkedList;
import java.util.Queue;

public final class ReportQueue<E> {

  private final ItemConsumer<E> consumer;
  /**
   * Idle wait in milliseconds: a worker that finds the queue empty for 17000 ms exits.
   */
  int waitTimeout = 17000;
  /**
   * Only the first worker of each queue sleeps 3000 ms before draining; later workers start at
   * once.
   */
  boolean firstRun = true;

  private ReportQueue(ConsumerHolder<E> builder) {
    consumer = builder.consumer;
  }

  public interface ItemConsumer<E> {
    void consume(E item);
  }

  static final class ConsumerHolder<E>  {
    ItemConsumer<E> consumer = null;

    ReportQueue<E> build() {
      return new ReportQueue<E>(this);
    }
  }

  Thread consumerThread = null;
  final Queue<E> items = new LinkedList<E>();
  public final void enqueue(E item) {
    if (item == null) return;
    synchronized (items) {
      items.offer(item);
      // consumerThread is checked here and cleared by the worker under the same lock, so at most
      // one worker drains the queue at a time.
      if (consumerThread == null) {
        consumerThread = new Thread() {
          public final void run() {
            Logger.log("创建消费队列线程");
            if(firstRun) {//首次运行先等待3秒
              firstRun = false;
              try {
                // The sleep holds no lock, so enqueue calls during it just add items that the loop
                // then drains.
                Thread.sleep(3000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            while (true) {
              E next;
              synchronized (items) {
                if (items.isEmpty()) {
                  try {
                    // wait releases the lock, and the notify in enqueue wakes it early; still
                    // being empty after waking means the timeout passed, so the worker exits.
                    items.wait(waitTimeout);
                    if (items.isEmpty()) {
                      consumerThread = null;
                      return;
                    }
                  } catch (InterruptedException e) {
                    consumerThread = null;
                    return;
                  }
                }
                // The item is taken under the lock but consumed outside it, so enqueue is not
                // blocked while the consumer runs.
                next = items.poll();
              }
              if (consumer != null) {
                consumer.consume(next);
              }
            }
          }
        };
        consumerThread.start();
      }
      items.notify();
    }
  }


}
