import java.io.IOException;
import java.util.Vector;

/**
 * The race: its distance from the settings, and from the level resource its segment rows, the
 * background layers and the cars, with the textures they use.
 */
public final class Level {

    /** The race distance in whole track units: the player races while 1 <= progress < finish. */
    public int finish;
    public Car[] cars;

    /**
     * Reads lines "row position offset texture side" into SegmentStore.rows, "layer image y scroll
     * frame" into RoadRenderer's background layers and "car kind slot position speed" into cars,
     * in whole units; textures[id] is loaded for each texture id of a row and each car kind.
     */
    public Level(String name, Config config) throws IOException {
        // A missing "finish" key throws here, before the level resource is read.
        finish = config.getInt("finish");
        Vector lines = Assets.readLines(name);
        Vector layers = new Vector();
        Vector cars = new Vector();
        SegmentStore.rows = new Vector();
        for (int index = 0; index < lines.size(); ++index) {
            String[] line = (String[])lines.elementAt(index);
            if (line[0].equals("layer")) {
                layers.addElement(line);
                continue;
            }
            // Starting at index 1 skips the keyword. Any line that is neither "layer" nor "row" is
            // read as a car.
            int[] values = numbers(line, 1);
            if (line[0].equals("row")) {
                SegmentStore.rows.addElement(values);
                // A row's texture is values[2]; -1 loads none.
                loadTexture(values[2]);
            } else {
                // Position and speed become fixed point; kind and slot stay plain numbers.
                cars.addElement(new Car(values[0], values[1], (long)values[2] << 20, (long)values[3] << 20));
                // A car's kind is also its texture id.
                loadTexture(values[0]);
            }
        }
        int count = layers.size();
        RoadRenderer.sprites = new Sprite[count];
        RoadRenderer.spriteIdx = new int[count];
        RoadRenderer.ys = new int[count];
        RoadRenderer.offsets = new int[count];
        RoadRenderer.frameNos = new int[count];
        // The layer arrays are indexed by the order of the layer lines in the resource.
        for (int layer = 0; layer < count; ++layer) {
            String[] line = (String[])layers.elementAt(layer);
            // Starting at index 2 skips "layer" and the image name, leaving y, scroll and frame.
            int[] values = numbers(line, 2);
            RoadRenderer.loadSprite(line[1], layer);
            RoadRenderer.spriteIdx[layer] = layer;
            RoadRenderer.ys[layer] = values[0];
            RoadRenderer.offsets[layer] = values[1];
            RoadRenderer.frameNos[layer] = values[2];
        }
        this.cars = new Car[cars.size()];
        cars.copyInto(this.cars);
    }

    private static int[] numbers(String[] line, int from) {
        int[] values = new int[line.length - from];
        for (int index = 0; index < values.length; ++index)
            values[index] = Integer.parseInt(line[from + index]);
        return values;
    }

    private static void loadTexture(int id) {
        // Negative ids load nothing. An id already loaded keeps its Texture, so rows and cars with
        // the same id share it.
        if (id >= 0 && RoadRenderer.textures[id] == null)
            RoadRenderer.textures[id] = new Texture(id);
    }
}
