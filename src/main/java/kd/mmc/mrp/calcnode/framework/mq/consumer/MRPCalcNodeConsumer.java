/*
 * Receives an MRP event from the message queue and acknowledges it. It then hands the event to the
 * calculation worker found or created for it, and logs the event's class.
 */
package kd.mmc.mrp.calcnode.framework.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

import org.apache.log4j.Logger;

public class MRPCalcNodeConsumer implements MessageConsumer {

	private static Logger logger = Logger.getLogger(MRPCalcNodeConsumer.class);

	@Override
    public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
		MRPEvent event = (MRPEvent) message;
		// The acknowledgement is sent before the worker runs, so it does not depend on whether
		// resolving succeeds.
		acker.ack(messageId);
		MRPCalcWorker worker = MRPCalcWorker.getOrCreateWorkder(event);
		worker.resolveByMQ(event);
		logger.warn("mrprunner-calcworker-event-resolve, evt-class: " + event.getClass().getName());
	}
}
