// Local stand-in for the config host, the IPTV panel, the media hosts and the weather API: the media
// it serves, generated on the fly (JDK only, nothing fetched). Video is real H.264 (Baseline, 32x32,
// one I_PCM picture per second, so no encoder is needed), packed as MPEG-TS for live, HLS and
// timeshift and as MP4 for movies, episodes and trailers; pictures are small solid-colour PNGs.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    static final int W = 32, H = 32, VIDEO_PID = 0x100, PMT_PID = 0x1000;

    /** Growable byte buffer with big-endian writers. */
    static final class Buf extends ByteArrayOutputStream {
        Buf n(int bytes, long v) {
            for (int k = bytes - 1; k >= 0; k--) write((int) (v >>> (8 * k)));
            return this;
        }

        Buf b(byte[] a) {
            write(a, 0, a.length);
            return this;
        }

        Buf s(String ascii) {
            return b(ascii.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }
    }

    /** Bit writer for H.264 RBSPs; nal() adds the header byte and emulation prevention. */
    static final class Bits {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int bits, long v) {
            for (int k = bits - 1; k >= 0; k--) {
                cur = (cur << 1) | (int) ((v >> k) & 1);
                if (++n == 8) { o.write(cur); cur = 0; n = 0; }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits trailing() {
            u(1, 1);
            while (n != 0) u(1, 0);
            return this;
        }

        byte[] nal(int header) {
            Buf out = new Buf();
            out.write(header);
            int zeros = 0;
            for (byte x : o.toByteArray()) {
                if (zeros >= 2 && (x & 0xFF) <= 3) { out.write(3); zeros = 0; }
                out.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    static byte[] sps() {
        Bits b = new Bits().u(8, 66).u(8, 0xC0).u(8, 10).ue(0).ue(0).ue(2).ue(0).u(1, 0)
                .ue(W / 16 - 1).ue(H / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing().nal(0x67);
    }

    static byte[] pps() {
        Bits b = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing().nal(0x68);
    }

    /** One IDR picture: a luma ramp that scrolls with the frame number, tinted by the seed. */
    static byte[] idr(int seed, long frame) {
        // IDR slice header: first_mb 0, type I (7), pps 0, frame_num 0, idr_pic_id, no_output_of_prior_pics,
        // long_term_reference, qp delta 0, deblocking off (1).
        Bits b = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue((int) (frame & 1)).u(1, 0).u(1, 0).ue(0).ue(1);
        int cb = 60 + Math.floorMod(seed * 37, 136), cr = 60 + Math.floorMod(seed * 91, 136);
        for (int mb = 0; mb < (W / 16) * (H / 16); mb++) {
            // Every picture is a self-contained IDR whose macroblocks are all I_PCM, so each
            // one-second frame decodes on its own. The stream carries no predicted frames.
            b.ue(25); // I_PCM
            while (b.n != 0) b.u(1, 0);
            int mx = (mb % (W / 16)) * 16;
            for (int k = 0; k < 256; k++) b.u(8, 40 + Math.floorMod(mx + k % 16 + (int) frame * 4, W) * 5);
            for (int k = 0; k < 64; k++) b.u(8, cb);
            for (int k = 0; k < 64; k++) b.u(8, cr);
        }
        return b.trailing().nal(0x65);
    }

    /** MPEG-TS holding frames first..first+count-1 (one per second), timestamps from the frame number. */
    static byte[] ts(int seed, long first, int count) {
        Buf out = new Buf();
        int[] cc = new int[3];
        for (int f = 0; f < count; f++) {
            long frame = first + f, pts = (frame * 90000 + 90000) & 0x1FFFFFFFFL;
            // The PAT and PMT are written again before every frame, and the PMT lists only the
            // video stream, so each TS has no audio.
            packetize(out, 0, psi(new Buf().n(2, 1).n(1, 0xC1).n(2, 0).n(2, 1).n(2, 0xE000 | PMT_PID), 0), -1, cc, 0);
            packetize(out, PMT_PID, psi(new Buf().n(2, 1).n(1, 0xC1).n(2, 0).n(2, 0xE000 | VIDEO_PID).n(2, 0xF000)
                    .n(1, 0x1B).n(2, 0xE000 | VIDEO_PID).n(2, 0xF000), 2), -1, cc, 1);
            Buf es = new Buf().n(4, 1).n(2, 0x0910).n(4, 1).b(sps()).n(4, 1).b(pps()).n(4, 1).b(idr(seed, frame));
            if (f == count - 1) es.n(4, 1).n(2, 0x0910).n(4, 1).n(1, 0x0A); // delimiter + end of sequence: readers emit the last picture
            Buf pes = new Buf().n(3, 1).n(1, 0xE0).n(2, 0).n(2, 0x8080).n(1, 5)
                    .n(1, 0x21 | ((pts >> 29) & 0x0E)).n(2, ((pts >> 14) & 0xFFFE) | 1).n(2, ((pts << 1) & 0xFFFE) | 1);
            // Only the first packet of each frame's PES carries a PCR, set 9000 ticks (0.1 s at 90
            // kHz) before its PTS. For example, frame 0 has PTS 90000 and PCR 81000.
            packetize(out, VIDEO_PID, pes.b(es.toByteArray()).toByteArray(), (pts - 9000) & 0x1FFFFFFFFL, cc, 2);
        }
        return out.toByteArray();
    }

    private static byte[] psi(Buf body, int tableId) {
        byte[] b = body.toByteArray();
        Buf sec = new Buf().n(1, tableId).n(2, 0xB000 | (b.length + 4)).b(b);
        byte[] s = sec.toByteArray();
        int crc = -1;
        for (byte x : s) {
            crc ^= (x & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return new Buf().n(1, 0).b(s).n(4, crc).toByteArray();
    }

    private static void packetize(Buf out, int pid, byte[] data, long pcr, int[] cc, int ccIndex) {
        for (int pos = 0; pos < data.length; pcr = -1) {
            int af = pcr >= 0 ? 8 : 0, n = Math.min(data.length - pos, 184 - af);
            if (n < 184 - af || (af == 0 && n < 184)) af = 184 - n;
            Buf p = new Buf().n(1, 0x47).n(2, (pos == 0 ? 0x4000 : 0) | pid).n(1, (af > 0 ? 0x30 : 0x10) | (cc[ccIndex]++ & 0xF));
            if (af > 0) {
                p.n(1, af - 1);
                if (af > 1) {
                    p.n(1, pcr >= 0 ? 0x10 : 0);
                    if (pcr >= 0) p.n(4, (pcr & 0x1FFFFFFFFL) >> 1).n(2, ((pcr & 1) << 15) | 0x7E00);
                    while (p.size() < 4 + af) p.write(0xFF);
                }
            }
            p.write(data, pos, n);
            pos += n;
            out.b(p.toByteArray());
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        Buf content = new Buf();
        for (byte[] part : parts) content.b(part);
        return new Buf().n(4, 8 + content.size()).s(type).b(content.toByteArray()).toByteArray();
    }

    /** A fast-start MP4 with one H.264 track of the given number of one-second frames. */
    static byte[] mp4(int seed, int seconds) {
        Buf sizes = new Buf(), mdat = new Buf();
        for (int f = 0; f < seconds; f++) {
            byte[] nal = idr(seed, f);
            sizes.n(4, nal.length + 4);
            mdat.n(4, nal.length).b(nal);
        }
        byte[] ftyp = box("ftyp", new Buf().s("isom").n(4, 0x200).s("isomiso2avc1mp41").toByteArray());
        byte[] moov = moov(seed, seconds, sizes.toByteArray(), 0);
        // The moov box is built twice. Its size does not depend on the offset, so the second pass
        // can write the real start of the mdat payload (ftyp, moov and the 8-byte mdat header)
        // into the single stco entry.
        moov = moov(seed, seconds, sizes.toByteArray(), ftyp.length + moov.length + 8);
        return new Buf().b(ftyp).b(moov).b(box("mdat", mdat.toByteArray())).toByteArray();
    }

    private static byte[] moov(int seed, int n, byte[] sizes, int offset) {
        long ms = n * 1000L;
        Buf matrix = new Buf().n(4, 0x10000).n(12, 0).n(4, 0x10000).n(12, 0).n(4, 0x40000000);
        byte[] sps = sps(), pps = pps();
        byte[] avcC = box("avcC", new Buf().n(1, 1).n(1, 66).n(1, 0xC0).n(1, 10).n(1, 0xFF).n(1, 0xE1)
                .n(2, sps.length).b(sps).n(1, 1).n(2, pps.length).b(pps).toByteArray());
        byte[] avc1 = box("avc1", new Buf().n(6, 0).n(2, 1).n(16, 0).n(2, W).n(2, H).n(4, 0x480000).n(4, 0x480000)
                .n(4, 0).n(2, 1).n(32, 0).n(2, 0x18).n(2, 0xFFFF).toByteArray(), avcC);
        // The sample table has one chunk holding every sample. There is no stss box, and in MP4
        // that marks every sample as a sync sample, which matches the all-IDR frames.
        byte[] stbl = box("stbl",
                box("stsd", new Buf().n(4, 0).n(4, 1).toByteArray(), avc1),
                box("stts", new Buf().n(4, 0).n(4, 1).n(4, n).n(4, 1000).toByteArray()),
                box("stsc", new Buf().n(4, 0).n(4, 1).n(4, 1).n(4, n).n(4, 1).toByteArray()),
                box("stsz", new Buf().n(4, 0).n(4, 0).n(4, n).b(sizes).toByteArray()),
                box("stco", new Buf().n(4, 0).n(4, 1).n(4, offset).toByteArray()));
        byte[] minf = box("minf", box("vmhd", new Buf().n(4, 1).n(8, 0).toByteArray()),
                box("dinf", box("dref", new Buf().n(4, 0).n(4, 1).toByteArray(), box("url ", new Buf().n(4, 1).toByteArray()))),
                stbl);
        byte[] mdia = box("mdia", box("mdhd", new Buf().n(12, 0).n(4, 1000).n(4, ms).n(2, 0x55C4).n(2, 0).toByteArray()),
                box("hdlr", new Buf().n(8, 0).s("vide").n(12, 0).s("VideoHandler").n(1, 0).toByteArray()), minf);
        byte[] tkhd = box("tkhd", new Buf().n(4, 3).n(8, 0).n(4, 1).n(4, 0).n(4, ms).n(8, 0).n(8, 0)
                .b(matrix.toByteArray()).n(4, W << 16).n(4, H << 16).toByteArray());
        byte[] mvhd = box("mvhd", new Buf().n(12, 0).n(4, 1000).n(4, ms).n(4, 0x10000).n(2, 0x100).n(10, 0)
                .b(matrix.toByteArray()).n(24, 0).n(4, 2).toByteArray());
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    /** A size x size PNG of one colour. */
    static byte[] png(int rgb, int size) {
        Buf raw = new Buf();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) raw.n(3, rgb);
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        Buf z = new Buf();
        byte[] chunk = new byte[4096];
        while (!d.finished()) z.write(chunk, 0, d.deflate(chunk));
        return new Buf().n(8, 0x89504E470D0A1A0AL)
                .b(pngChunk("IHDR", new Buf().n(4, size).n(4, size).n(1, 8).n(1, 2).n(3, 0).toByteArray()))
                .b(pngChunk("IDAT", z.toByteArray())).b(pngChunk("IEND", new byte[0])).toByteArray();
    }

    private static byte[] pngChunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] head = new Buf().s(type).b(data).toByteArray();
        crc.update(head);
        return new Buf().n(4, data.length).b(head).n(4, crc.getValue()).toByteArray();
    }
}
