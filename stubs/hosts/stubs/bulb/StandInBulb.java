package stubs.bulb;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.MultiZone;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Tile;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.structle.Wifi;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.firmware.FirmwareHost;

/**
 * Stands in for one smart light bulb on the LAN: the state that a bulb keeps (label, power, colour,
 * version and firmware, location, group, owner, infrared, zones of a strip, tiles of a chain, cloud
 * link, Wi-Fi) and its answers to the binary LAN messages that the app sends. StandInBulbs carries the
 * messages to and from it over UDP.
 *
 * The state is in public fields that tests read and change; each field holds a value that is
 * replaced, never changed in place, so a reader on another thread sees a whole value.
 */
public class StandInBulb {
    public enum Kind { COLOUR, WHITE, STRIP, TILES }

    /** Product ids from the app's product tables: a colour bulb, a white one, a strip, a chain. */
    public static final long VENDOR = 1, COLOUR_PRODUCT = 22, WHITE_PRODUCT = 10, STRIP_PRODUCT = 32, TILES_PRODUCT = 55;
    /** Firmware 3.70 (major in the high 16 bits), built 2019-01-01 (nanoseconds). */
    public static final long FIRMWARE_VERSION = (3 << 16) | 70, FIRMWARE_BUILD = 1546300800000000000L;
    public static final int ON = 65535, OFF = 0;

    public final Kind kind;
    /** 12 hex digits; the 6-byte target of the message headers. */
    public final String serial;
    final byte[] target;
    final byte[] site;

    /** false: the bulb answers nothing, as a bulb that was unplugged. */
    public volatile boolean answering = true;
    public volatile String label;
    public volatile int power = ON;
    /** The fade in ms of the last light power change. */
    public volatile long powerDuration;
    public volatile LightDevice.Hsbk color;
    public volatile Device.StateVersion version;
    public volatile Device.StateHostFirmware hostFirmware = new Device.StateHostFirmware(FIRMWARE_BUILD, 0, FIRMWARE_VERSION);
    public volatile Device.StateWifiFirmware wifiFirmware = new Device.StateWifiFirmware(FIRMWARE_BUILD, 0, FIRMWARE_VERSION);
    /** Set while the bulb fetches new firmware and restarts (see update). */
    public volatile boolean updating;
    /**
     * Rescue mode: a light whose update was cut off. It answers GetService only as OTA_EXCLUSIVE
     * and nothing else but an update (see update) or a restart (SetReboot, as the older updater
     * finalizes the image that the light holds), either of which brings it back as a working light.
     */
    public volatile boolean rescue;
    /** Received power in mW: 1e-5 is -50 dBm. */
    public volatile float wifiSignal = 1e-5f;
    public volatile Device.StateLocation location;
    public volatile Device.StateGroup group;
    /** Unclaimed: a zero owner id. */
    public volatile Device.StateOwner owner = new Device.StateOwner(new byte[16], "", 0);
    public volatile int infrared;
    /** The raw red, green, blue and white last set (factory test), null until then. */
    public volatile LightDevice.Rgbw rgbw;
    /** The colours of a strip's zones; none for other kinds. */
    public volatile LightDevice.Hsbk[] zones = new LightDevice.Hsbk[0];
    public volatile MultiZone.EffectSettings zoneEffect = new MultiZone.EffectSettings(0, MultiZone.EffectType.OFF, 0, 0, 0, 0, 0, new MultiZone.EffectParameter());
    /** The tiles of a chain (size, position, orientation) and their 8x8 colours, row by row. */
    public volatile Tile.StateDevice[] tiles = new Tile.StateDevice[0];
    public volatile LightDevice.Hsbk[][] tileColors = new LightDevice.Hsbk[0][];
    public volatile Tile.EffectSettings tileEffect = new Tile.EffectSettings(0, Tile.EffectType.OFF, 0, 0, 0, 0, new Tile.EffectParameter(), (short) 0, fill(16, new LightDevice.Hsbk()));
    public volatile Wan.Status wanStatus = Wan.Status.CONNECTED;
    public volatile byte[] wanAuthKey = new byte[Wan.StateAuthKey.KEY_SIZE];
    public volatile Wan.StateHost wanHost = new Wan.StateHost("", false);
    /** A fresh bulb's Wi-Fi: the networks it sees, the one it was told to join, how joining went. */
    public volatile List<Wifi.StateAccessPoints> accessPoints = List.of();
    public volatile Wifi.SetAccessPoint station;
    public volatile Wifi.Status wifiStatus = Wifi.Status.CONNECTED;

    /** System.nanoTime() when the bulb last heard a message. */
    public volatile long heardAt;
    /** The UDP port that StateService reports; set by StandInBulbs. */
    volatile int port;
    private final long startedAt = System.nanoTime();

    /**
     * A bulb of the given kind in location "Home" and the given group, on, with 16 zones for a
     * strip and 5 tiles for a chain.
     */
    public StandInBulb(Kind kind, String serial, String label, String group) {
        this.kind = kind;
        this.serial = serial;
        LUID id = LUID.createDeviceLUIDWithDefaultSiteID(serial);
        target = id.getTarget();
        site = id.getSite();
        this.label = label;
        location = new Device.StateLocation(id("Home"), "Home", FIRMWARE_BUILD);
        this.group = new Device.StateGroup(id(group), group, FIRMWARE_BUILD);
        color = kind == Kind.WHITE ? new LightDevice.Hsbk(0, 0, 52428, 2700) : new LightDevice.Hsbk(0.5f, 1f, 0.8f, 3500);
        long product = kind == Kind.COLOUR ? COLOUR_PRODUCT : kind == Kind.WHITE ? WHITE_PRODUCT : kind == Kind.STRIP ? STRIP_PRODUCT : TILES_PRODUCT;
        version = new Device.StateVersion(VENDOR, product, 0);
        if (kind == Kind.STRIP) {
            zones = new LightDevice.Hsbk[16];
            for (int i = 0; i < zones.length; i++) zones[i] = new LightDevice.Hsbk(i / 16f, 1f, 0.8f, 3500);
        } else if (kind == Kind.TILES) {
            tiles = new Tile.StateDevice[5];
            tileColors = new LightDevice.Hsbk[5][];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = tile(i, 0, i, 0);
                tileColors[i] = fill(64, color);
            }
        }
    }

    /** A 16-byte id that is the same for the same label, so bulbs given one group name share it. */
    public static byte[] id(String label) {
        UUID uuid = UUID.nameUUIDFromBytes(label.getBytes());
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static LightDevice.Hsbk[] fill(int n, LightDevice.Hsbk c) {
        LightDevice.Hsbk[] a = new LightDevice.Hsbk[n];
        Arrays.fill(a, c);
        return a;
    }

    /** An upright 8x8 tile (gravity along -y) at the given user position. */
    private Tile.StateDevice tile(int index, int gravity, float x, float y) {
        return new Tile.StateDevice(new Tile.AccelMeas((short) 0, (short) -1000, (short) 0), gravity, x, y,
                (short) 8, (short) 8, (short) 2, version, hostFirmware, 0);
    }

    private void setColor(int h, int s, int b, int k) {
        // a white-only bulb has no hue or saturation
        color = kind == Kind.WHITE ? new LightDevice.Hsbk(0, 0, b, k) : new LightDevice.Hsbk(h, s, b, k);
    }

    private Message lightState() {
        return new LightDevice.StateMessage(new LightDevice.State(color, (short) 0, power, label, 0));
    }

    /** StateZone for one zone, else StateMultiZone for each 8 zones from start to end. */
    private List<Message> zoneStates(int start, int end) {
        LightDevice.Hsbk[] z = zones;
        List<Message> out = new ArrayList<>();
        end = Math.min(end, z.length - 1);
        if (start == end) {
            out.add(new MultiZone.StateZoneMessage(new MultiZone.StateZone((short) z.length, (short) start, z[start])));
        } else {
            for (int i = start; i <= end; i += 8) {
                LightDevice.Hsbk[] eight = new LightDevice.Hsbk[8];
                for (int j = 0; j < 8; j++) eight[j] = i + j < z.length ? z[i + j] : new LightDevice.Hsbk();
                out.add(new MultiZone.StateMultiZoneMessage(new MultiZone.StateMultiZone((short) z.length, (short) i, eight)));
            }
        }
        return out;
    }

    /** The cell of an 8x8 tile that colour i of a rectangle of the given width at (x, y) covers, or -1. */
    private static int cell(Tile.BufferRect r, int i) {
        int x = r.getX() + i % r.getWidth(), y = r.getY() + i / r.getWidth();
        return x < 8 && y < 8 ? y * 8 + x : -1;
    }

    private List<Message> tileStates(int first, int length, Tile.BufferRect r) {
        List<Message> out = new ArrayList<>();
        LightDevice.Hsbk[][] t = tileColors;
        for (int i = first; i < Math.min(first + length, t.length) && r.getWidth() > 0; i++) {
            LightDevice.Hsbk[] c = new LightDevice.Hsbk[64];
            for (int j = 0; j < 64; j++) c[j] = cell(r, j) < 0 ? new LightDevice.Hsbk() : t[i][cell(r, j)];
            out.add(new Tile.State64Message(new Tile.State64((short) i, r, c)));
        }
        return out;
    }

    /**
     * Applies a message addressed to this bulb and returns its answers: an acknowledgement when
     * the header asks for one, then the state for a Get, and for a Set the new state when the
     * header asks for a response. Messages that a bulb of this kind does not know get no state.
     */
    synchronized List<Message> answer(Message m) {
        boolean res = m.getHeader().getResponseRequired();
        boolean zoned = zones.length > 0, chained = tiles.length > 0;
        List<Message> out = new ArrayList<>();
        heardAt = System.nanoTime();
        if (rescue && m.getType() != Protocol.MessageType.DEVICE_GET_SERVICE && m.getType() != Protocol.MessageType.DEVICE_ECHO_REQUEST
                && m.getType() != Protocol.MessageType.DEVICE_SET_REBOOT) return out;
        if (m.getHeader().getAcknowledgementRequired()) out.add(new Device.AcknowledgementMessage());
        Object p = m.getPayload();
        switch (m.getType()) {
            case DEVICE_GET_SERVICE -> out.add(new Device.StateServiceMessage(new Device.StateService(rescue ? Device.Service.OTA_EXCLUSIVE : Device.Service.UDP, port)));
            case DEVICE_SET_REBOOT -> {
                // only the restart out of rescue mode is kept; a working bulb's takes it nowhere new
                if (rescue) restart(null);
            }
            case DEVICE_GET_HOST_FIRMWARE -> out.add(new Device.StateHostFirmwareMessage(hostFirmware));
            case DEVICE_GET_WIFI_FIRMWARE -> out.add(new Device.StateWifiFirmwareMessage(wifiFirmware));
            case DEVICE_GET_WIFI_INFO -> out.add(new Device.StateWifiInfoMessage(new Device.StateWifiInfo(wifiSignal, 0, 0, (short) 0)));
            case DEVICE_GET_VERSION -> out.add(new Device.StateVersionMessage(version));
            case DEVICE_GET_INFO -> out.add(new Device.StateInfoMessage(new Device.StateInfo(System.currentTimeMillis() * 1000000, System.nanoTime() - startedAt, 0)));
            case DEVICE_ECHO_REQUEST -> {
                out.add(new Device.EchoResponseMessage(new Device.EchoResponse(((Device.EchoRequest) p).getPayload().clone())));
                update(((Device.EchoRequest) p).getPayload());
            }
            case DEVICE_SET_FACTORY_RESET -> {
                // a reset bulb forgets its name and owner
                label = "";
                owner = new Device.StateOwner(new byte[16], "", 0);
                if (res) out.add(new Device.StateFactoryResetMessage());
            }
            case DEVICE_SET_POWER, DEVICE_GET_POWER -> {
                if (p instanceof Device.SetPower s) power = s.getLevel();
                if (res || p instanceof Device.GetPower) out.add(new Device.StatePowerMessage(new Device.StatePower(power)));
            }
            case DEVICE_SET_LABEL, DEVICE_GET_LABEL -> {
                if (p instanceof Device.SetLabel s) label = s.getLabel();
                if (res || p instanceof Device.GetLabel) out.add(new Device.StateLabelMessage(new Device.StateLabel(label)));
            }
            case DEVICE_SET_LOCATION, DEVICE_GET_LOCATION -> {
                if (p instanceof Device.SetLocation s) location = new Device.StateLocation(s.getLocation().clone(), s.getLabel(), s.getUpdatedAt());
                if (res || p instanceof Device.GetLocation) out.add(new Device.StateLocationMessage(location));
            }
            case DEVICE_SET_GROUP, DEVICE_GET_GROUP -> {
                if (p instanceof Device.SetGroup s) group = new Device.StateGroup(s.getGroup().clone(), s.getLabel(), s.getUpdatedAt());
                if (res || p instanceof Device.GetGroup) out.add(new Device.StateGroupMessage(group));
            }
            case DEVICE_SET_OWNER, DEVICE_GET_OWNER -> {
                if (p instanceof Device.SetOwner s) owner = new Device.StateOwner(s.getOwner().clone(), s.getLabel(), s.getUpdatedAt());
                if (res || p instanceof Device.GetOwner) out.add(new Device.StateOwnerMessage(owner));
            }
            case LIGHT_GET, LIGHT_SET_COLOR, LIGHT_SET_WAVEFORM, LIGHT_SET_WAVEFORM_OPTIONAL -> {
                // Waveforms are not played: a lasting one sets its end colour at once and a
                // transient one changes nothing, where a real bulb cycles between the colours over
                // the message's period and cycle count.
                LightDevice.Hsbk c = color;
                // The colour changes at once and no fade duration is used, unlike a real bulb,
                // which fades to the new colour over the duration given.
                if (p instanceof LightDevice.SetColor s) {
                    setColor(s.getColor().getHue(), s.getColor().getSaturation(), s.getColor().getBrightness(), s.getColor().getKelvin());
                } else if (p instanceof LightDevice.SetWaveform w && !w.getTransient()) {
                    // a lasting waveform ends on its colour; a transient one returns to the colour before
                    setColor(w.getColor().getHue(), w.getColor().getSaturation(), w.getColor().getBrightness(), w.getColor().getKelvin());
                } else if (p instanceof LightDevice.SetWaveformOptional w && !w.getTransient()) {
                    LightDevice.Hsbk n = w.getColor();
                    setColor(w.getSetHue() ? n.getHue() : c.getHue(), w.getSetSaturation() ? n.getSaturation() : c.getSaturation(),
                            w.getSetBrightness() ? n.getBrightness() : c.getBrightness(), w.getSetKelvin() ? n.getKelvin() : c.getKelvin());
                }
                if (res || p instanceof LightDevice.Get) out.add(lightState());
            }
            case LIGHT_SET_POWER, LIGHT_GET_POWER -> {
                if (p instanceof LightDevice.SetPower s) {
                    // The power level changes at once; the duration is only kept in powerDuration
                    // for tests to read, where a real bulb fades over it.
                    power = s.getLevel();
                    powerDuration = s.getDuration();
                }
                if (res || p instanceof LightDevice.GetPower) out.add(new LightDevice.StatePowerMessage(new LightDevice.StatePower(power)));
            }
            case LIGHT_SET_RGBW -> {
                rgbw = ((LightDevice.SetRgbw) p).getColor();
                if (res) out.add(lightState());
            }
            case LIGHT_SET_INFRARED, LIGHT_GET_INFRARED -> {
                if (p instanceof LightDevice.SetInfrared s) infrared = s.getBrightness();
                if (res || p instanceof LightDevice.GetInfrared) out.add(new LightDevice.StateInfraredMessage(new LightDevice.StateInfrared(infrared)));
            }
            case MULTI_ZONE_GET_ZONE_COUNT -> {
                if (zoned) out.add(new MultiZone.StateZoneCountMessage(new MultiZone.StateZoneCount(System.currentTimeMillis() * 1000000, (short) zones.length)));
            }
            case MULTI_ZONE_GET_COLOR_ZONES -> {
                if (zoned) out.addAll(zoneStates(((MultiZone.GetColorZones) p).getStartIndex(), ((MultiZone.GetColorZones) p).getEndIndex()));
            }
            case MULTI_ZONE_SET_COLOR_ZONES -> {
                MultiZone.SetColorZones s = (MultiZone.SetColorZones) p;
                // Every change here shows at once, NO_APPLY ones included, and APPLY_ONLY changes
                // nothing, whereas a real strip holds NO_APPLY changes back until an APPLY or
                // APPLY_ONLY message shows them; no fade duration is used either.
                if (zoned && s.getApply() != MultiZone.ApplicationRequest.APPLY_ONLY) {
                    LightDevice.Hsbk[] z = zones.clone();
                    for (int i = s.getStartIndex(); i <= s.getEndIndex() && i < z.length; i++) z[i] = s.getColor();
                    zones = z;
                }
                if (zoned && res) out.addAll(zoneStates(s.getStartIndex(), s.getEndIndex()));
            }
            case MULTI_ZONE_SET_EFFECT, MULTI_ZONE_GET_EFFECT -> {
                if (zoned && p instanceof MultiZone.SetEffect s) zoneEffect = s.getSettings();
                if (zoned && (res || p instanceof MultiZone.GetEffect)) out.add(new MultiZone.StateEffectMessage(new MultiZone.StateEffect(zoneEffect)));
            }
            case TILE_GET_DEVICE_CHAIN -> {
                if (chained) {
                    Tile.StateDevice[] chain = new Tile.StateDevice[16];
                    for (int i = 0; i < 16; i++) chain[i] = i < tiles.length ? tiles[i] : new Tile.StateDevice();
                    out.add(new Tile.StateDeviceChainMessage(new Tile.StateDeviceChain((short) 0, chain, (short) tiles.length)));
                }
            }
            case TILE_SET_USER_POSITION -> {
                Tile.SetUserPosition s = (Tile.SetUserPosition) p;
                if (s.getTileIndex() < tiles.length) {
                    Tile.StateDevice[] t = tiles.clone();
                    t[s.getTileIndex()] = tile(s.getTileIndex(), s.getUserGravityVector(), s.getUserX(), s.getUserY());
                    tiles = t;
                }
            }
            case TILE_GET_STATE64 -> {
                Tile.GetState64 g = (Tile.GetState64) p;
                out.addAll(tileStates(g.getTileIndex(), g.getLength(), g.getRect()));
            }
            case TILE_SET_STATE64 -> {
                Tile.SetState64 s = (Tile.SetState64) p;
                // As with the other colour messages, the new tile colours are stored at once and
                // no fade duration is used.
                LightDevice.Hsbk[][] t = tileColors.clone();
                // frame buffer 0 is the one shown; the others are not kept
                for (int i = s.getTileIndex(); i < Math.min(s.getTileIndex() + s.getLength(), t.length) && s.getRect().getFbIndex() == 0 && s.getRect().getWidth() > 0; i++) {
                    t[i] = t[i].clone();
                    for (int j = 0; j < 64; j++) if (cell(s.getRect(), j) >= 0) t[i][cell(s.getRect(), j)] = s.getColors()[j];
                }
                tileColors = t;
                if (res) out.addAll(tileStates(s.getTileIndex(), s.getLength(), s.getRect()));
            }
            case TILE_SET_EFFECT, TILE_GET_EFFECT -> {
                if (chained && p instanceof Tile.SetEffect s) tileEffect = s.getSettings();
                if (chained && (res || p instanceof Tile.GetEffect)) out.add(new Tile.StateEffectMessage(new Tile.StateEffect((short) 0, tileEffect)));
            }
            case WAN_SET, WAN_GET -> {
                if (p instanceof Wan.Set s) wanStatus = s.getActive() ? Wan.Status.CONNECTED : Wan.Status.OFF;
                if (res || p instanceof Wan.Get) out.add(new Wan.StateMessage(new Wan.State(wanStatus)));
            }
            case WAN_SET_AUTH_KEY, WAN_GET_AUTH_KEY -> {
                if (p instanceof Wan.SetAuthKey s) wanAuthKey = s.getKey().clone();
                if (res || p instanceof Wan.GetAuthKey) out.add(new Wan.StateAuthKeyMessage(new Wan.StateAuthKey(wanAuthKey)));
            }
            case WAN_SET_HOST, WAN_GET_HOST -> {
                if (p instanceof Wan.SetHost s) wanHost = new Wan.StateHost(s.getHost(), s.getInsecureSkipVerify());
                if (res || p instanceof Wan.GetHost) out.add(new Wan.StateHostMessage(wanHost));
            }
            case WIFI_GET_ACCESS_POINTS -> {
                for (Wifi.StateAccessPoints a : accessPoints) out.add(new Wifi.StateAccessPointsMessage(a));
            }
            case WIFI_SET_ACCESS_POINT, WIFI_GET_ACCESS_POINT -> {
                if (p instanceof Wifi.SetAccessPoint s) station = s;
                Wifi.SetAccessPoint s = station;
                if (s != null) out.add(new Wifi.StateAccessPointMessage(new Wifi.StateAccessPoint(s.getInterface(), s.getSsid(), s.getSecurity())));
            }
            case WIFI_GET -> out.add(new Wifi.StateMessage(new Wifi.State(wifiStatus)));
            default -> { }
        }
        return out;
    }

    /**
     * The app's HTTP update trigger, an echo of "start_ota_upgrade", address, port and file, each
     * ending in NUL: the bulb fetches http://address:port/file, checks the image (FirmwareHost.check)
     * and, after a restart of one second in which it answers nothing, reports the image's version as
     * its host and Wi-Fi firmware. A bad or partial image leaves the firmware as it was.
     */
    private void update(byte[] payload) {
        String[] f = new String(payload, StandardCharsets.ISO_8859_1).split("\0");
        if (f.length < 4 || !f[0].equals("start_ota_upgrade") || updating) return;
        updating = true;
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(250); // a bulb takes a moment before it asks for the file
                long[] v;
                try (InputStream in = new URL("http://" + f[1] + ":" + f[2] + "/" + f[3]).openStream()) {
                    v = FirmwareHost.check(in.readAllBytes());
                }
                if (v != null) restart(v).join();
            } catch (Exception e) {
                // no update: the app's server or the file was not there
            } finally {
                updating = false;
            }
        }, "stand-in bulb update " + serial);
        t.setDaemon(true);
        t.start();
    }

    /**
     * A restart of one second in which the bulb answers nothing; it comes back out of rescue mode,
     * with the given image's version and build as its host and Wi-Fi firmware if one is given.
     */
    private Thread restart(long[] v) {
        Thread t = new Thread(() -> {
            answering = false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            if (v != null) {
                hostFirmware = new Device.StateHostFirmware(v[1], 0, v[0]);
                wifiFirmware = new Device.StateWifiFirmware(v[1], 0, v[0]);
            }
            rescue = false;
            answering = true;
        }, "stand-in bulb restart " + serial);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public String toString() {
        return String.format("%s %s \"%s\" power %d colour %s", kind, serial, label, power, color);
    }
}
