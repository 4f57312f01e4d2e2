/*
 * Loads the spec named by the first argument, puts every later key=value argument into one
 * metadata group, then prints each header of that spec in spec-file order as KEYWORD = value, with
 * Float values rounded through the line's FORMAT first.
 */
import org.galvirio.ccs.utilities.image.FitsHeadersSpecificationsBuilder;
import org.galvirio.ccs.utilities.image.HeaderSpecification;
import org.galvirio.ccs.utilities.image.HeaderWriter;
import org.galvirio.ccs.utilities.image.MetaDataSet;

/**
 * Prints the headers of one spec, resolved from key=value arguments:
 * {@code java -cp target/classes examples/PrintHeaders.java SPEC [key=value]...}
 */
public class PrintHeaders {

    public static void main(String[] args) {
        FitsHeadersSpecificationsBuilder builder = new FitsHeadersSpecificationsBuilder();
        builder.addSpecFile(args[0]);
        MetaDataSet mds = new MetaDataSet();
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps any further '=' in the value, so "A=b=c" gives key A and value
            // "b=c"; an argument with no '=' gives a one-element array.
            String[] pair = args[i].split("=", 2);
            mds.addMetaData("", pair[0], pair[1]);
        }
        for (HeaderSpecification.HeaderLine line : builder.getHeaderSpecifications().get(args[0]).getHeaders()) {
            Object value = line.getValue(mds);
            // getValue returns a Double only for Float lines, so only those are rounded; Integer
            // and String values print as returned.
            if (value instanceof Double) {
                value = HeaderWriter.formatDouble((Double) value, line);
            }
            System.out.println(line.getKeyword() + " = " + value);
        }
    }
}
