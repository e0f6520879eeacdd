package com.dravovio.eva.client;

import android.util.Log;

/**
 * RTCP-based bitrate controller.
 */
public final class RtcpBitrateController {

    /** Current controller state. */
    int state;

    /** Controller phases. */
    static final class Phase {
        /**
         * The controller does not process reports.
         */
        public static final int STABLE = 1;
        /**
         * Keeps the bitrate unless the quality drops.
         */
        public static final int HOLD = 2;
        /**
         * Counts stable reports before trying to increase the bitrate.
         */
        public static final int PROBE = 3;
        /**
         * Decreases the bitrate until the quality improves.
         */
        public static final int DECREASE = 4;
        /**
         * Increases the bitrate step by step while the quality allows.
         */
        public static final int RECOVER = 5;

        /**
         * Shared array; values() returns a copy so callers cannot change it.
         */
        private static final int[] VALUES = new int[] {
                STABLE, HOLD, PROBE, DECREASE, RECOVER
        };

        /**
         * @return all phase values.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected Phase() {
        }
    }

    /** Last processed quality sample. */
    QualitySample lastSample;
    /** Stable history counter. */
    int stableCount;
    /** Recovery rounds counter. */
    int recoverRounds;

    /** Owner channel. */
    private final VideoChannel owner;

    /** Sender RTP clock rate. */
    int clockRate;
    /** Maximum allowed encoding bitrate. */
    int maxBitrate;
    /** Minimum allowed encoding bitrate. */
    int minBitrate;

    /**
     * Quality measurement samples.
     */
    static final class QualitySample {
        /** Packets lost ratio in %. */
        public float lossPercent;
        /** Delay jitter in ms. */
        public float jitter;
        /** Round-trip time. */
        public float roundTripTime;
        /** Congestion detected by round-trip time growth. */
        public boolean congested;
    }

    /**
     * Creates the controller instance.
     * @param owner The related video channel.
     */
    public RtcpBitrateController(VideoChannel owner) {
        super();
        this.state = Phase.STABLE;
        this.owner = owner;
    }

    /**
     * Checks the quality sample and returns the desired bitrate step in percent;
     * negative means decreasing, zero means no change.
     */
    private static int computeStep(QualitySample current) {
        // Step rules: 25% loss with 12 ms jitter gives -25. The cut is capped at -50 once loss
        // reaches 50%. Congestion alone gives -20, and loss under 10 ms jitter gives -10.
        if (current.lossPercent >= 1 && current.jitter >= 10) {
            // loss with high jitter
            return -Math.min((int) current.lossPercent, 50);
        } else if (current.congested) {
            // congestion detected
            return -20;
        } else if (current.lossPercent >= 1) {
            // loss only
            return -10;
        }
        return 0;
    }

    /**
     * Applies bitrate adjustment using a delta value as percent.
     * @param percent the stepping factor.
     * @return true if bitrate was really changed, false otherwise.
     */
    private boolean adjustBitrate(int percent) {
        boolean couldChange = false;
        int currentBitrate = owner.encoder.bitrate;
        int bitrate = 0;
        if (percent > 0) {
            // increasing
            if (currentBitrate < maxBitrate) {
                // increase bitrate
                int newBitrate = currentBitrate * (percent+100)/100;
                if (newBitrate <= maxBitrate) {
                    bitrate = newBitrate;
                    couldChange = true;
                }
            }
        } else if (percent < 0) {
            // decreasing
            if (currentBitrate > minBitrate) {
                // decrease bitrate
                int newBitrate = currentBitrate * (percent+100)/100;
                if (newBitrate >= minBitrate) {
                    bitrate = newBitrate;
                    couldChange = true;
                }
            }
        }
        if (bitrate != 0) {
            Log.d("RtcpVideoController", String.format("Bitrate changed: old=%d step=%d new=%d",
                    currentBitrate, percent, bitrate));
            owner.encoder.bitrate = bitrate;
            owner.encoder.restart();
        }
        // True only when the new value stayed within the limits. RECOVER uses this to tell that
        // there is no more headroom.
        return couldChange;
    }

    /**
     * Processes RTP event.
     */
    public void onRtpEvent(RtpEvent event) {
        // Act only for RTCP sender reports addressed to local(sender) ssrc.
        if (state != Phase.STABLE) {
            long packet = event.getPacket(event.getHandle());
            RtcpPacket rtcpPacket = packet != 0L ? new RtcpPacket(packet) : null;
            if (rtcpPacket != null) {
                do {
                    if (!rtcpPacket.isSenderReport(rtcpPacket.handle)) {
                        // In a do-while, continue jumps to next(), so skipping always moves to the
                        // next compound part.
                        continue;
                    }
                    RtpSession session = owner.getOrCreateSession();
                    // Only the first report block of each sender report is examined.
                    long reportBlock = rtcpPacket.getSenderReport(rtcpPacket.handle, 0);
                    RtcpReportBlock block = reportBlock != 0L ? new RtcpReportBlock(reportBlock) : null;
                    if (block == null || block.getSsrc(block.handle) != session.getSsrc(session.getHandle())) {
                        // not our block
                        continue;
                    }
                    // The clock rate is read once and cached. A zero result is queried again on
                    // the next report, and the block is skipped until then.
                    if (clockRate == 0) {
                        // prepare configuration
                        RtpSession sendSession = owner.getOrCreateSession();
                        clockRate = sendSession.getSendClockRate(sendSession.getHandle());
                        if (clockRate <= 0) {
                            continue;
                        }
                    }
                    QualitySample sample = new QualitySample();
                    // Fraction lost is out of 256, so 64 gives 25%. Jitter comes in RTP clock
                    // units, so 900 at 90000 Hz gives 10 ms.
                    sample.lossPercent = (float) block.getFractionLost(block.handle) * 100 / 256;
                    sample.jitter = (float) block.getInterarrivalJitter(block.handle)
                            * 1000 / clockRate;
                    sample.roundTripTime = session.getRoundTripPropagation(session.getHandle());
                    if (lastSample.roundTripTime > 0) {
                        // Congestion means RTT is at least 0.2 and at least double the previous
                        // value, for example 0.15 then 0.3.
                        if (sample.roundTripTime >= 0.2 && sample.roundTripTime >= lastSample.roundTripTime * 2) {
                            // mark congestion in place
                            sample.congested = true;
                        }
                    }
                    // apply algorithm
                    switch (state) {
                        case Phase.PROBE:
                            // count stable reports
                            stableCount++;
                            // falls through
                        case Phase.HOLD: {
                            int decreaseStep = computeStep(sample);
                            if (decreaseStep == 0) {
                                // Only PROBE raises stableCount, so HOLD entered from RECOVER,
                                // with the count at 0, leaves only on a quality drop.
                                if (stableCount >= 10) {
                                    // check bandwidth availability
                                    this.state = Phase.RECOVER;
                                    this.recoverRounds = 0;
                                    adjustBitrate(5);
                                }
                                break;
                            }
                            // go to decreasing mode
                            this.state = Phase.DECREASE;
                            adjustBitrate(decreaseStep);
                            break;
                        }
                        case Phase.DECREASE: {
                            stableCount = 0;
                            // decrease checking algorithm
                            boolean clear = false;
                            // Leaves DECREASE when the previous sample's loss, or failing that
                            // its congestion, got better, or when a clean previous sample is
                            // followed by another clean one. Otherwise it keeps cutting while
                            // computeStep asks for it.
                            if (lastSample.lossPercent >= 1) {
                                // loss is improving
                                clear = sample.lossPercent < lastSample.lossPercent;
                            } else if (lastSample.congested) {
                                // round-trip time is improving
                                clear = sample.roundTripTime < lastSample.roundTripTime;
                            } else {
                                // quality stays good
                                clear = computeStep(sample) == 0;
                            }
                            if (clear) {
                                this.state = Phase.PROBE;
                                break;
                            }
                            int decreaseContStep = computeStep(sample);
                            if (decreaseContStep != 0) {
                                adjustBitrate(decreaseContStep);
                            }
                            break;
                        }
                        case Phase.RECOVER: {
                            stableCount = 0;
                            // count recovery rounds
                            recoverRounds++;
                            int  recoverStep = computeStep(sample);
                            if (recoverStep != 0) {
                                adjustBitrate(recoverStep);
                                this.state = Phase.DECREASE;
                                break;
                            }
                            // every second report try to increase
                            if (recoverRounds == 2) {
                                if (!adjustBitrate(5)) {
                                    // no room for increase anymore
                                    this.state = Phase.HOLD;
                                }
                                this.recoverRounds = 0;
                            }
                            break;
                        }
                        default:
                            // ignore
                            break;
                    }
                    // Skipped blocks never reach this line, so lastSample is always the last
                    // processed sample.
                    this.lastSample = sample;
                } while (rtcpPacket.next(rtcpPacket.handle));
            }
        }
    }
}
