package com.evmelio.animal.morph.ads;

/**
 * Neural-network colour quantizer that builds a 256-entry palette from
 * RGB byte data.
 */
class ColorQuantizer {

	protected byte[] pixels;
	protected int pixelCount;
	protected int sampleFactor;

	protected int alphaDecay;

	// network Definitions

	protected int[] netIndex = new int[256];

	protected int[] bias = new int[256];

	protected int[] freq = new int[256]; // bias and freq arrays for learning

	protected int[] radPower = new int[32]; // radpower for precomputation

	protected int network[][]; // the network itself - [netsize][4]

	/**
	 * len is expected to be a multiple of 3 and no larger than the array. Pixels are read as b, g,
	 * r byte triples.
	 */
	public ColorQuantizer(byte[] thepic, int len, int sample) {
		pixels = thepic;
		pixelCount = len;
		sampleFactor = sample;

		network = new int[256][];
		for (int i = 0; i < 256; i++) {
			network[i] = new int[4];
			int[] p = network[i];
			// Neurons start on the grey diagonal at 4 extra bits of precision: i * 16, e.g. 255
			// gives 4080.
			p[0] = p[1] = p[2] = (i << 12) / 256;
			freq[i] = 256;
			bias[i] = 0;
		}
	}

	public int findNearest(int b, int g, int r) {
		// Searches outward from netIndex[g] for the neuron closest to (b, g, r)

		int i, dist, a;
		// Above the largest possible distance of 3 * 255 = 765, so a match is always found.
		int best = 1000; // biggest possible dist
		int bestpos = -1;
		i = netIndex[g]; // index on g
		int j = i - 1; // start at netIndex[g] and work outwards

		while ((i < 256) || (j >= 0)) {
			if (i < 256) {
				int[] p = network[i];
				dist = p[1] - g; // inx key

				// The network is sorted by green, so once the green gap alone reaches best, no
				// later entry in this direction can win.
				if (dist >= best)
					i = 256; // stop iter
				else {
					i++;
					if (dist < 0)
						dist = -dist;
					a = p[0] - b;
					if (a < 0)
						a = -a;
					dist += a;
					if (dist < best) {
						a = p[2] - r;
						if (a < 0)
							a = -a;
						dist += a;
						if (dist < best) {
							best = dist;
							bestpos = p[3];
						}
					}
				}
			}
			if (j >= 0) {
				int[] p = network[j];
				dist = g - p[1]; // inx key - reverse dif
				if (dist >= best)
					j = -1; // stop iter
				else {
					j--;
					if (dist < 0)
						dist = -dist;
					a = p[0] - b;
					if (a < 0)
						a = -a;
					dist += a;
					if (dist < best) {
						a = p[2] - r;
						if (a < 0)
							a = -a;
						dist += a;
						if (dist < best) {
							best = dist;
							bestpos = p[3];
						}
					}
				}
			}
		}

		return (bestpos);
	}

	protected void alterNeighbours(int rad, int i, int b, int g, int r) {

		int j, k, lo, hi, a, m;

		lo = i - rad;
		if (lo < -1)
			lo = -1;
		hi = i + rad;
		if (hi > 256)
			hi = 256;

		j = i + 1;
		k = i - 1;
		m = 1;
		while ((j < hi) || (k > lo)) {
			// radPower has 32 entries. rad starts at 2048 >> 6 = 32 and only shrinks, so m stays
			// in range.
			a = radPower[m++];
			if (j < hi) {
				int[] p = network[j++];
				try {
					// Divides by 1024 * 256, undoing the alpha and radPower scales.
					p[0] -= a * (p[0] - b) / 262144;
					p[1] -= a * (p[1] - g) / 262144;
					p[2] -= a * (p[2] - r) / 262144;
				} catch (Exception e) {
				}
			}
			if (k > lo) {
				int[] p = network[k--];
				try {
					p[0] -= a * (p[0] - b) / 262144;
					p[1] -= a * (p[1] - g) / 262144;
					p[2] -= a * (p[2] - r) / 262144;
				} catch (Exception e) {
				}
			}
		}
	}

	public byte[] getColormap() {

		byte[] map = new byte[3 * 256];

		int index[] = new int[256];
		// Inverts the permutation from buildIndex, so palette entry k is colour number k set in
		// unbiasNetwork.
		for (int i = 0; i < 256; i++)
			index[network[i][3]] = i;

		int k = 0;
		for (int i = 0; i < 256; i++) {
			int j = index[i];
			map[k++] = (byte) (network[j][0]);
			map[k++] = (byte) (network[j][1]);
			map[k++] = (byte) (network[j][2]);
		}
		return map;
	}

	// sorts the network by green and builds netIndex[0..255]
	public void buildIndex() {

		int i, j, smallpos, smallval;
		int[] p;
		int[] q;
		int previouscol, startpos;

		previouscol = 0;
		startpos = 0;
		for (i = 0; i < 256;) {
			p = network[i];
			smallpos = i;
			smallval = p[1]; // index on g
			// find smallest in i..255
			for (j = i + 1; j < 256; j++) {
				q = network[j];
				if (q[1] < smallval) {
					smallpos = j;
					smallval = q[1]; // index on g
				}
			}
			q = network[smallpos];
			// swap p (i) and q (smallpos) entries
			if (i != smallpos) {
				j = q[0];
				q[0] = p[0];
				p[0] = j;
				j = q[1];
				q[1] = p[1];
				p[1] = j;
				j = q[2];
				q[2] = p[2];
				p[2] = j;
				j = q[3];
				q[3] = p[3];
				p[3] = j;
			}

			// smallval entry is now in position i

			if (smallval != previouscol) {
				// netIndex for a green value is the midpoint of its run, e.g. entries 10..14 give
				// 12. Greens with no entry point at the next run's start.
				netIndex[previouscol] = (startpos + i) >> 1;
				for (j = previouscol + 1; j < smallval; j++)
					netIndex[j] = i;
				previouscol = smallval;
				startpos = i;
			}
			i++;
		}
		netIndex[previouscol] = (startpos + 255) >> 1;
		for (j = previouscol + 1; j < 256; j++)
			netIndex[j] = 255; // really 256
	}

	protected int contest(int b, int g, int r) {
		// finds closest neuron (min dist) and updates freq
		// finds best neuron (min dist-bias) and returns position
		// for frequently chosen neurons, freq[i] is high and bias[i] is negative

		// bestd points to closest, bestbiasd points to best biased + dist

		int i, dist, a, biasdist, betafreq;
		int bestpos, bestbiaspos, bestd, bestbiasd;
		int[] n;

		bestd = ~(1 << 31);
		bestbiasd = bestd;
		bestpos = -1;
		bestbiaspos = bestpos;

		for (i = 0; i < 256; i++) {
			n = network[i];
			dist = n[0] - b;
			if (dist < 0)
				dist = -dist;
			a = n[1] - g;
			if (a < 0)
				a = -a;
			dist += a;
			a = n[2] - r;
			if (a < 0)
				a = -a;
			dist += a;
			if (dist < bestd) {
				bestd = dist;
				bestpos = i;
			}
			// Frequently winning neurons build up a negative bias, which makes them less likely to
			// win again.
			biasdist = dist - ((bias[i]) >> (12));
			if (biasdist < bestbiasd) {
				bestbiasd = biasdist;
				bestbiaspos = i;
			}
			betafreq = (freq[i] >> (10));
			freq[i] -= betafreq;
			bias[i] += (betafreq << (10));
		}
		freq[bestpos] += (64);
		bias[bestpos] -= (65536);
		return (bestbiaspos);
	}

	protected void alterSingle(int alpha, int i, int b, int g, int r) {

		/** Move neuron i towards biased (b,g,r) by factor alpha **/

		int[] n = network[i]; // alter hit neuron

		// alpha 1024 moves the neuron fully onto the sample. Smaller values move it proportionally
		// less.
		n[0] -= (alpha * (n[0] - b)) / (1024);
		n[1] -= (alpha * (n[1] - g)) / (1024);
		n[2] -= (alpha * (n[2] - r)) / (1024);

	}

	public void learn() {

		int i, j, b, g, r;
		int radius, rad, alpha, step, delta, samplepixels;
		byte[] p;
		int pix, lim;

		// the sampling step is a multiple of the first of these primes that does not divide the length
		int primes[] = { 499, 491, 487, 503 };
		// Inputs under 1509 bytes are sampled in full with step 3.
		int minPictureBytes = (3 * primes[3]);

		if (pixelCount < minPictureBytes)
			sampleFactor = 1;

		alphaDecay = 30 + ((sampleFactor - 1) / 3);

		p = pixels;
		lim = pixelCount;
		// For example, 300000 bytes at sampleFactor 10 give 10000 samples, with alpha and radius
		// shrinking every 100.
		samplepixels = pixelCount / (3 * sampleFactor);

		delta = samplepixels / 100;
		alpha = 1024;
		radius = 2048;

		rad = radius >> (6);
		if (rad <= 1)
			rad = 0;

		for (i = 0; i < rad; i++)
			radPower[i] = alpha * (((rad * rad - i * i) * 256) / (rad * rad));

		// A step of 3 * prime that does not divide the length makes the wrapping walk visit many
		// different pixels.
		if (pixelCount < minPictureBytes)
			step = 3;

		else if ((pixelCount % primes[0]) != 0)
			step = 3 * primes[0];
		else {

			if ((pixelCount % primes[1]) != 0)
				step = 3 * primes[1];
			else {
				if ((pixelCount % primes[2]) != 0)
					step = 3 * primes[2];
				else
					step = 3 * primes[3];
			}
		}

		i = 0;
		pix = 0;
		while (i < samplepixels) {
			b = (p[pix + 0] & 0xff) << (4);
			g = (p[pix + 1] & 0xff) << (4);
			r = (p[pix + 2] & 0xff) << (4);
			j = contest(b, g, r);

			alterSingle(alpha, j, b, g, r);
			if (rad != 0)
				alterNeighbours(rad, j, b, g, r); // alter neighbours

			pix += step;
			if (pix >= lim)
				pix -= pixelCount;
			i++;
			// Fewer than 100 samples would leave delta at 0 and make i % delta divide by zero.
			if (delta == 0)
				delta = 1;
			if (i % delta == 0) {
				alpha -= alpha / alphaDecay;
				radius -= radius / 30;
				rad = radius >> (6);
				if (rad <= 1)
					rad = 0;
				for (j = 0; j < rad; j++)
					radPower[j] = alpha * (((rad * rad - j * j) * 256) / (rad * rad));
			}
		}
	}

	public byte[] process() {
		// The order matters: unbiasNetwork sets colour numbers in [3], and buildIndex sorts the
		// network before lookups.
		learn();
		unbiasNetwork();
		buildIndex();

		return getColormap();
	}

	public void unbiasNetwork() {
		int i;

		for (i = 0; i < 256; i++) {
			network[i][0] >>= 4;
			network[i][1] >>= 4;
			network[i][2] >>= 4;
			network[i][3] = i; // record colour no
		}
	}
}
