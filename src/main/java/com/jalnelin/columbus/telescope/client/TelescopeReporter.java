/*
 * Wraps a TelescopeClientImpl for one named process so that failures while constructing, starting
 * or posting events are logged rather than thrown. The order of calls is startReporting, which
 * creates a task and keeps its id, then reportEvent calls queued on the client's pool, then
 * endReporting, which stamps the task's end time. The volatile fields attemptedToStart, taskId and
 * finishedReporting record how far that sequence got. A reporter whose client or process is null,
 * or whose start failed, goes quiet and returns empty results. A static helper also encodes
 * numeric ids as lowercase strings.
 */
package com.jalnelin.columbus.telescope.client;

import com.jalnelin.columbus.telescope.api.Environment;
import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Process;
import com.jalnelin.columbus.telescope.api.Task;
import com.jalnelin.columbus.telescope.api.response.SingleEventResponse;
import com.jalnelin.common.ids.SubstitutionTableNumberCodec;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelescopeReporter {
    private static final Logger log = LoggerFactory.getLogger(TelescopeReporter.class);
    /**
     * May be null; each method checks it directly or through isInitialized before using it.
     */
    private final TelescopeClientImpl client;

    /**
     * Null when construction failed, which keeps the reporter from ever starting.
     */
    private final Process process;

    /**
     * Set only when the created task came back with a non-blank id; null means not started or
     * start failed.
     */
    private volatile String taskId;
    /**
     * Together with taskId, this tells a reporter that was never started apart from one whose
     * start failed.
     */
    private volatile boolean attemptedToStart = false;
    private volatile boolean finishedReporting = false;
    /**
     * Counts reportEvent calls made before startReporting, so that only the first and every
     * hundredth are logged.
     */
    private volatile int reportBeforeStartErrorCounter = 0;

    private static final String recurringErrorMessage = "TelescopeReporter has protected you from this exception by" +
            " creating a TelescopeReporter that will not report to telescope.";

    /**
     * @param reporter    The process to be reported to telescope.
     * @param environment The environment relating to the process.
     * @param client      The telescope client that will receive events from this reporter.
     */
    protected TelescopeReporter(TelescopeReporterName reporter, Environment environment, TelescopeClientImpl client) {
        // Assigned before the checks, so a non-null client is kept even if creating the process
        // fails.
        this.client = client;
        Process process = null;
        try {
            // Null inputs are raised as a NullPointerException so they go through the same catch
            // as an IllegalArgumentException.
            if (reporter == null || environment == null || client == null) {
                throw new NullPointerException(
                        "reporter=" + reporter +
                                "environment=" + environment +
                                "client=" + client);
            }
            process = Process.create(reporter.getReporterKey(), reporter.getReporterName(), environment);
        } catch (IllegalArgumentException | NullPointerException e) {
            log.error(
                    "Could not create a telescope client with missing or bad data." +
                            "\n " + recurringErrorMessage,
                    e
            );
        } catch (Exception e) {
            log.error(
                    "An unknown exception has occurred when initializing the telescope client\n"
                            + recurringErrorMessage,
                    e
            );
        } finally {
            // Assigned in finally so the final field is set exactly once whether creation
            // succeeded or not; on failure it is null.
            this.process = process;
        }
    }

    /**
     * Starts a reporter.
     */
    public synchronized void startReporting() {
        // A second call on a started reporter only warns, but a reporter whose earlier start
        // failed is not initialized and tries again.
        if (isInitialized()) {
            log.warn(
                    "This telescope proxy has already been started. It was not started again. \n{}\n{}",
                    this,
                    Thread.currentThread().getStackTrace()
            );
            return;
        }
        // Set before the null checks so that later reportEvent calls see a failed start and return
        // empty quietly instead of logging order errors.
        attemptedToStart = true;
        if (client == null || process == null) {
            return;
        }

        Task task;
        try {
            task = Task.builder()
                    .withStart(Instant.now())
                    .withProcess(process)
                    .build();
            // Blocks on the HTTP call, which with the four-argument create's client may include up
            // to four retries one second apart.
            task = client.createTask(task).getTask();
        } catch (Exception e) {
            log.error("An unknown exception has occurred during .startReporting() \n" +
                    this + "\n" +
                    recurringErrorMessage, e);
            return;
        }
        // A missing or whitespace-only id leaves taskId null, so the reporter stays uninitialized.
        if (task.getId().isPresent() && !task.getId().get().trim().isEmpty()) {
            taskId = task.getId().get();
            log.debug("Started reporting to Telescope, taskId={}", taskId);
        } else {
            log.error("Reporting a Process to telescope did not respond with a taskId \n{}\n{}", this, Thread.currentThread().getStackTrace());
        }
    }

    /**
     * Reports an event to telescope to show progress or results.
     *
     * @param event the event to be reported
     * @return A callback Future which provides access to the response.
     */
    public Optional<Future<SingleEventResponse>> reportEvent(Event event) {
        // Started but failed: the event is dropped with no log.
        if (!isInitialized() && attemptedToStart) {
            return Optional.empty();
        }
        // Never started: the 1st call logs the full exception, calls 100, 200 and so on log a
        // running count, and the others log nothing.
        if (!attemptedToStart) {
            if (reportBeforeStartErrorCounter == 0) {
                log.error(
                        "IncorrectOrder. This exception might occur multiple times, but further messages from this reporter("
                                + hashCode() + ") will be swallowed.",
                        new IllegalStateException(
                                "It was attempted to report to telescope, but the reporter has not been started.\n" +
                                        this + "\n" + event
                        )
                );
            }
            reportBeforeStartErrorCounter++;
            if ((reportBeforeStartErrorCounter % 100) == 0) {
                log.error("IncorrectOrder error has now been repeated " + reportBeforeStartErrorCounter + " times through this reporter(" + this.hashCode() + ").");
            }

            return Optional.empty();
        }

        // After endReporting the event is still sent, only with a warning.
        if (isFinished()) {
            log.warn(
                    "An event was reported to telescope after reporting has ended. event={}\n" +
                            "TelescopeReporter has protected you by allowing the event to be reported, " +
                            "but this should not normally happen. \n" +
                            this + "\n" + event + "\n" + Arrays.toString(Thread.currentThread().getStackTrace()
                    )
            );
        }

        Future<SingleEventResponse> eventFuture = null;
        try {
            // Queues the post on the client's pool; an exception from submitting is logged and the
            // caller gets an empty Optional.
            eventFuture = client.createEvent(event);
        } catch (Exception e) {
            log.error("An event failed to be written to telescope. \nEvent=" + event + "\n", e);
        }
        return Optional.ofNullable(eventFuture);
    }

    /**
     * This builder should be obtained from the reporter after starting the reporter.
     *
     * @return a builder with the task id and timestamp already set.
     */
    public Event.StageThreeBuilder getEventBuilder() {
        // taskId is null until a successful start, so the builder then gets a null task id; after
        // a failed start this happens without any log.
        if (!attemptedToStart) {
            log.error(
                    "Telescope Reporter has protected you from this error by creating an event builder with a non-functional taskId.",
                    new IllegalStateException("IncorrectOrder. You can't acquire a StageThreeBuilder before the task is started.")
            );
        }
        return Event.multiStageBuilder()
                .withTaskId(taskId)
                .withTimestamp(Instant.now());
    }

    /**
     * Set the reporter to an ended state. Events reported after this are still sent, but a warning is logged.
     */
    public synchronized void endReporting() {
        // Failed start: there is no task to close.
        if (!isInitialized() && attemptedToStart) {
            return;
        }
        if (!attemptedToStart) {
            log.warn(
                    "Someone tried to stop a telescope reporter that has never started\n" +
                            this + "\n" + Arrays.toString(Thread.currentThread().getStackTrace())
            );
        }
        // Only an initialized reporter sends the end update; updateTask is outside any try, so its
        // exceptions reach the caller and finishedReporting stays false.
        if (isInitialized()) {
            Task end = Task.builder()
                    .withId(taskId)
                    .withEnd(Instant.now())
                    .build();
            client.updateTask(end);
            finishedReporting = true;
            log.debug("Finished reporting to Telescope, taskId={}", taskId);
        }
    }

    /**
     * @return the task id reported by the telescope service, or null if there is none.
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * The reporter name can be used as an identifier.
     *
     * @return the telescope process reporter name assigned to this reporter.
     */
    public String getReporterName() {
        // Returns the process key, not its name, or an empty string when construction failed.
        if (process != null) {
            return process.getKey();
        } else {
            return "";
        }
    }

    protected boolean isFinished() {
        return finishedReporting;
    }

    /**
     * Finishing does not clear taskId, so a second endReporting call sends the end update again.
     */
    protected boolean isInitialized() {
        return (client != null && process != null && taskId != null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TelescopeReporter{");
        sb.append("taskId=").append(getTaskId());
        sb.append(", reporter=").append(process);
        sb.append(", attemptedToStart=").append(attemptedToStart);
        sb.append(", initialized=").append(isInitialized());
        sb.append(", finishedReporting=").append(finishedReporting);
        sb.append('}');
        return sb.toString();
    }

    private static SubstitutionTableNumberCodec idCodec;

    /**
     * Null in gives null out; otherwise the id goes through a codec created on first use.
     */
    public static String encode(Long id) {
        if(id == null) {
            return null;
        }
        if (idCodec == null) {
            idCodec = SubstitutionTableNumberCodec.lowerCaseOnly();
        }
        BigInteger number = BigInteger.valueOf(id);
        return idCodec.encode(number);
    }


}
