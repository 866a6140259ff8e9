// Stand-in for the film card (the thin SIM overlay card and its applet): one shared card whose state (version, ICCID,
// master id, current slot, slot records) comes from a JSON file. It answers the APDUs that duosim2 and duosim3 send,
// computed from that state: the 91 B0 reads, the B1 F6 position query and switches, the B0 F6 07 reset, and the
// 91 E4 clear and 91 D6 record write that a downloaded package carries.
package standin.card;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public final class FilmCard {
    /** Applet AID F0 46 49 53 4D 44 4F. */
    public static final byte[] AID = {(byte) 0xF0, 0x46, 0x49, 0x53, 0x4D, 0x44, 0x4F};
    private static final int QUEEN = 0xFF;
    private static final int KING = 0x12;
    private static final int TOTAL_SLOTS = 8;
    private static final int RECORD_LEN = 21;
    private static FilmCard instance;

    private State state;
    private Context context;

    /** JSON layout of the card file; slot keys are decimal slot numbers. */
    static class State {
        boolean present = true;
        String version;
        String masterId;
        String iccid;
        int currentSlot = QUEEN;
        Map<Integer, Slot> slots = new TreeMap<Integer, Slot>();
        String cfNumber;
    }

    static class Slot {
        String imsi;
        String msisdn;
    }

    private FilmCard() {
    }

    /** The shared card; first state from -Dfilmcard.data, else stubs/data/card.json. */
    public static synchronized FilmCard get() {
        if (instance == null) {
            FilmCard card = new FilmCard();
            card.load(System.getProperty("filmcard.data", "stubs/data/card.json"));
            instance = card;
        }
        return instance;
    }

    /** Replaces the card state with the content of the JSON file at path. */
    public synchronized void load(String path) {
        try (Reader in = new InputStreamReader(new FileInputStream(path), Charset.forName("UTF-8"))) {
            State s = new Gson().fromJson(in, State.class);
            if (s == null) {
                throw new IllegalStateException("empty film card file " + path);
            }
            s.slots = s.slots == null ? new TreeMap<Integer, Slot>() : new TreeMap<Integer, Slot>(s.slots);
            state = s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read film card file " + path, e);
        }
    }

    /** Keeps the application context, used for the SIM_STATE_CHANGED broadcast after a reset. */
    public synchronized void attach(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public synchronized boolean isPresent() {
        return state.present;
    }

    /** Answers one command APDU: response data + SW1 SW2. */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu == null || apdu.length < 5) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF, p3 = apdu[4] & 0xFF;
        switch (cla) {
            case 0x91:
                if (ins == 0xB0) {
                    return apdu.length == 5 ? read(p1, p2, p3) : sw(0x6700);
                } else if (ins == 0xE4) {
                    return clearSlot(apdu, p1, p2);
                } else if (ins == 0xD6) {
                    return writeSlot(apdu, p1, p2, p3);
                }
                return sw(0x6D00);
            case 0xB1:
                return ins == 0xF6 ? control(apdu, p1, p2, p3) : sw(0x6D00);
            case 0xB0:
                if (ins != 0xF6) {
                    return sw(0x6D00);
                } else if (p1 != 0x07 || p2 != 0) {
                    return sw(0x6A86);
                } else if (apdu.length != 5) {
                    return sw(0x6700);
                }
                postReset();
                return sw(0x9000);
            default:
                return sw(0x6E00);
        }
    }

    private byte[] read(int p1, int p2, int le) {
        byte[] data;
        if (p2 == 0x03) {
            Slot slot = state.slots.get(p1);
            if (slot == null) {
                return sw(0x6A83);
            }
            data = record(slot, p1 == state.currentSlot);
        } else if (p1 != 0) {
            return sw(0x6A86);
        } else if (p2 == 0x00) {
            data = nz(state.version).getBytes(Charset.forName("US-ASCII"));
        } else if (p2 == 0x01) {
            data = swapNibbles(fromHex(padF(state.iccid, 20)));
        } else if (p2 == 0x02) {
            int used = 0;
            for (int key : state.slots.keySet()) {
                if (key != QUEEN && key != KING) {
                    used++;
                }
            }
            data = new byte[]{1, (byte) used, TOTAL_SLOTS, (byte) state.currentSlot, 0};
        } else if (p2 == 0x04) {
            data = fromHex(nz(state.masterId));
        } else {
            return sw(0x6A86);
        }
        if (le != 0 && le != data.length) {
            return sw(0x6700);
        }
        return withSw(data, 0x9000);
    }

    /** B1 F6: SIM position and the switches. */
    private byte[] control(byte[] apdu, int p1, int p2, int p3) {
        if (p1 == 0x05) {
            if (apdu.length != 5) {
                return sw(0x6700);
            }
            if (p2 != QUEEN && p2 != KING && !state.slots.containsKey(p2)) {
                return sw(0x6A83);
            }
            state.currentSlot = p2;
            return sw(0x9000);
        }
        if (p2 != 0) {
            return sw(0x6A86);
        }
        if (p1 == 0x08) {
            if (apdu.length != 5 || (p3 != 0 && p3 != 6)) {
                return sw(0x6700);
            }
            return withSw(new byte[]{0, (byte) state.currentSlot, 0, 0, 0, 0}, 0x9000);
        } else if (p1 == 0x01 || p1 == 0x02) {
            if (apdu.length != 5) {
                return sw(0x6700);
            }
            state.cfNumber = null;
        } else if (p1 == 0x03 || p1 == 0x04) {
            // Lc 00 len <digits packed as written, F pad>
            if (apdu.length < 7 || apdu.length != 5 + p3 || apdu[5] != 0 || (apdu[6] & 0xFF) != p3 - 2) {
                return sw(0x6700);
            }
            byte[] number = new byte[p3 - 2];
            System.arraycopy(apdu, 7, number, 0, number.length);
            state.cfNumber = stripF(toHex(number));
        } else {
            return sw(0x6A86);
        }
        state.currentSlot = (p1 == 0x01 || p1 == 0x03) ? QUEEN : KING;
        return sw(0x9000);
    }

    private byte[] clearSlot(byte[] apdu, int slot, int p2) {
        if (p2 != 0) {
            return sw(0x6A86);
        } else if (apdu.length != 5) {
            return sw(0x6700);
        } else if (slot == QUEEN || slot == KING) {
            return sw(0x6982);
        }
        state.slots.remove(slot);
        return sw(0x9000);
    }

    /** 91 D6 slot 03 15 record: decodes IMSI and MSISDN back into the slot. */
    private byte[] writeSlot(byte[] apdu, int slot, int p2, int p3) {
        if (p2 != 0x03) {
            return sw(0x6A86);
        } else if (p3 != RECORD_LEN || apdu.length != 5 + RECORD_LEN) {
            return sw(0x6700);
        } else if (slot == QUEEN || slot == KING) {
            return sw(0x6982);
        }
        byte[] rec = new byte[RECORD_LEN];
        System.arraycopy(apdu, 5, rec, 0, RECORD_LEN);
        int n = rec[9] & 0xFF;
        if (n > RECORD_LEN - 10) {
            return sw(0x6700);
        }
        byte[] imsi = new byte[8];
        System.arraycopy(rec, 1, imsi, 0, 8);
        Slot s = new Slot();
        s.imsi = stripF(toHex(imsi).substring(1));
        s.msisdn = "";
        if (n > 0) {
            byte[] msisdn = new byte[n - 1];
            System.arraycopy(rec, 11, msisdn, 0, msisdn.length);
            s.msisdn = stripF(toHex(swapNibbles(msisdn)));
        }
        state.slots.put(slot, s);
        return sw(0x9000);
    }

    /** Builds the 21-byte slot record that 91 B0 slot 03 15 returns: in-use flag, IMSI, MSISDN. */
    static byte[] record(Slot slot, boolean current) {
        byte[] rec = new byte[RECORD_LEN];
        Arrays.fill(rec, (byte) 0xFF);
        rec[0] = (byte) (current ? 1 : 0);
        System.arraycopy(fromHex(padF("9" + nz(slot.imsi), 16)), 0, rec, 1, 8);
        String msisdn = nz(slot.msisdn);
        if (msisdn.length() > 0) {
            byte[] bcd = swapNibbles(fromHex(padF(msisdn, (msisdn.length() + 1) / 2 * 2)));
            rec[9] = (byte) (bcd.length + 1);
            rec[10] = (byte) 0x81;
            System.arraycopy(bcd, 0, rec, 11, bcd.length);
        } else {
            rec[9] = 0;
        }
        return rec;
    }

    /** As the phone does after a card reset: SIM_STATE_CHANGED ss=LOADED about 300 ms later. */
    private void postReset() {
        final Context ctx = context;
        if (ctx == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ctx.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
            }
        }, 300);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String padF(String s, int len) {
        StringBuilder b = new StringBuilder(nz(s));
        while (b.length() < len) {
            b.append('F');
        }
        return b.toString();
    }

    private static String stripF(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == 'F' || s.charAt(end - 1) == 'f')) {
            end--;
        }
        return s.substring(0, end);
    }

    private static byte[] swapNibbles(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (((in[i] & 0x0F) << 4) | ((in[i] >> 4) & 0x0F));
        }
        return out;
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static byte[] sw(int sw) {
        return withSw(new byte[0], sw);
    }

    private static byte[] withSw(byte[] data, int sw) {
        byte[] out = new byte[data.length + 2];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }
}
