/*
 * Counts beats in a stream of samples, each standing for one block of audio. A sample above 1.3
 * times the mean of the last 43 is a hit, and three hits in a row count as one beat. Roughly every
 * five seconds, the count becomes a BPM stored for medianBpm.
 */
package com.qualeno.app.effects.visualizer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BPM2SampleProcessor {

	private Queue<Short> samples = new LinkedList<Short>();
	private int windowSize = 43;
	private long blockSize = 1024;
	private long sampleRate = 44100;
	private long sampleCount = 0;
	private long beatCount = 0;
	private int consecutiveHits = 0;
	private static int consecutiveThreshold = 3;

	private List<Integer> bpmHistory = new LinkedList<Integer>();

	public void addSample(short sample) {
		samples.offer(sample);
		sampleCount++;

		// check for beat
		if (samples.size() > windowSize) {
			samples.poll();

			double mean = 0;
			for (Short i : samples) {
				mean += i;
			}
			mean /= windowSize;

			boolean isBeat = sample > (mean * 1.3);

			// check for consecutive hits
			if (isBeat) {
				consecutiveHits++;
				// Only the third consecutive hit counts, so a long run of hits yields one beat
				// until a miss resets the run.
				if (consecutiveHits == consecutiveThreshold) {
					beatCount++;
				}
			} else {
				consecutiveHits = 0;
			}

			// With the default values, the limit is 220500 / 1024 = 215, so a BPM is recorded
			// after 216 samples.
			if (sampleCount > 5 * sampleRate / blockSize) {
				bpmHistory.add(estimateBpm());
				beatCount = 0;
				sampleCount = 0;
			}
		}
	}

	public int estimateBpm() {
		if (sampleCount == 0) {
			return 0;
		}

		long A = sampleRate * 60 * beatCount;
		long B = sampleCount * blockSize;

		// For example, 10 beats over 216 blocks give 26460000 / 221184 = 119 BPM after integer
		// division.
		int bpm = (int) (A / B);

		return bpm;
	}

	public int medianBpm() {
		// Sorts the history in place; with an even count, the upper of the two middle values is
		// returned.
		Collections.sort(bpmHistory);
		if (bpmHistory.size() != 0) {
			return bpmHistory.get(bpmHistory.size() / 2);
		}
		return 0;
	}

	public void setBlockSize(long blockSize) {
		this.blockSize = blockSize;
	}

}
