/*
 * Handles Swing input for a GRViewer. Choosing an entry in a list named RED, GREEN or BLUE sets
 * the matching default band on grv.jgeor. An action whose command starts with "Retrieve" fetches a
 * raster image for the viewer's stored pyramid level and pixel window and passes it to the viewer.
 * Both paths share grv's loading flag and status line. Failures show an alert and rebuild the
 * viewer, or print to the console when no viewer exists.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oracle.spatial.georaster.GeoRasterException;

public class GeorLayersActionListener implements ActionListener, ListSelectionListener {

        /**
         * Supplies the connection, jgeor, pixel window and loading flag that both handlers read or
         * set.
         */
        GRViewer grv;

        public GeorLayersActionListener(GRViewer grv) {
                this.grv = grv;
    }

    public void valueChanged(ListSelectionEvent e) {
        try {
            JList list = (JList)e.getSource();
            String listName = list.getName();
            // The selection must be a numeric string; a non-numeric entry, or no selection at all,
            // throws and is reported through the catch block.
            int value = Integer.parseInt(((String)list.getSelectedValue()).trim());
            // Names are trimmed before comparing, so " RED " matches. Any other list name changes
            // nothing.
            if (listName.trim().compareTo("RED") == 0)
                grv.jgeor.setDefaultRed(value);
            else if (listName.trim().compareTo("GREEN") == 0)
                grv.jgeor.setDefaultGreen(value);
            else if (listName.trim().compareTo("BLUE") == 0)
                grv.jgeor.setDefaultBlue(value);
        }
        catch (Exception gre) {
            String msg;
            msg = "Error occurred while retrieving GeoRaster data.";

            if ( (gre instanceof GeoRasterException)) {
                // A GeoRaster message with exactly two ";" parts, such as "A;B", shows only "B".
                // Any other count keeps the generic text.
                StringTokenizer st = new StringTokenizer(gre.getMessage(), ";");
                   if (st.countTokens() == 2) {
                       st.nextToken(); // skip the leading token
                       msg = st.nextToken();
                   }
                }

            if (grv.viewer != null) {
                JOptionPane.showMessageDialog(grv.viewer, msg,
                    "Alert", JOptionPane.OK_OPTION);
                try {
                    // After the alert, the viewer is rebuilt on the same connection with empty
                    // arguments. If that also fails, the process exits.
                    grv.makeGRViewer(null,grv.conn,0,"","",0,"");
                }
                catch (Exception e2) {
                    System.out.println("Error occurred: " + msg);
                    System.exit(0);
                }
            }
            else {
                System.out.println("Error occurred: " + msg);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Commands that do not start with "Retrieve" are ignored.
            if (e.getActionCommand().startsWith("Retrieve"))
            {
                // this prevents a button press while another retrieval is taking place
                if (grv.loading)
                {
                    // The event source serves as the dialog parent, so this path expects the
                    // source to be a JDialog.
                    JOptionPane.showMessageDialog((JDialog) e.getSource(),
                        "Cannot initiate new load request while loading from Oracle. \nPlease try again when current request is complete.",
                        "Alert", JOptionPane.OK_OPTION);
                    return;
                }

                grv.updateStatus("Retrieving from Oracle...");
                // Painting now lets the status text show before the blocking retrieval starts.
                grv.viewer.paintComponents(grv.viewer.getGraphics());

                // set loading to true so that new requests cannot be initiated
                grv.loading = true;
                RenderedImage bri;

                try
                {
                  bri = grv.jgeor.getRasterImage(grv.conn,
                                                       grv.pyramidLevel,
                                                       grv.startPixX, grv.startPixY,
                                                       grv.endPixX, grv.endPixY);
                  // The false argument is passed through to updateViewer unchanged.
                  grv.updateViewer(bri, false);
                  grv.viewer.repaint();
                }
                catch (Exception retErr)
                {
                  // A failed retrieval is reported only on the status line, not in a dialog.
                  // Loading is cleared so a new request can start.
                  grv.updateStatus("Load failed with indicated layer defaults.");
                  grv.viewer.paintComponents(grv.viewer.getGraphics());
                  grv.loading = false;
                  return;
                }
                grv.updateStatus("Done.");
            }
        }
        catch (Exception gre) {
            String msg;
            msg = "Error occurred while retrieving GeoRaster data.";

            if ( (gre instanceof GeoRasterException)) {
                // Uses the same two-part message rule as the selection handler.
                StringTokenizer st = new StringTokenizer(gre.getMessage(), ";");
                   if (st.countTokens() == 2) {
                       st.nextToken(); // skip the leading token
                       msg = st.nextToken();
                   }
                }

            if (grv.viewer != null) {
                JOptionPane.showMessageDialog(grv.viewer, msg,
                    "Alert", JOptionPane.OK_OPTION);
                try {
                    grv.makeGRViewer(null,grv.conn,0,"","",0,"");
                }
                catch (Exception e2) {
                    System.out.println("Error occurred: " + msg);
                    // Reached only when rebuilding the viewer fails after the alert.
                    System.exit(0);
                }
            }
            else {
                System.out.println("Error occurred: " + msg);
            }
        }
    }

}
