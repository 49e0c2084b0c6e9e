/*
 * Lets the user pick which raster band feeds the red, green and blue display channels. setList
 * fills three single-selection lists with the band numbers 1..n and preselects the raster's
 * current default bands. The Refresh button writes the three selections back as the raster's
 * defaults and asks the image panel to redraw. List positions are zero-based and band numbers
 * one-based, so each direction shifts by one.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import oracle.spatial.georaster.JGeoRaster;

public class GeoLayerMappingPanel extends JPanel implements ActionListener
{
  private JList          m_redList         = new JList();
  private JList          m_greenList       = new JList();
  private JList          m_blueList        = new JList();
  private GeoImagePanel  m_imagePanel      = null;
  private JGeoRaster     m_jgeor           = null;

  private GeoRasterTool   m_georasterTool  = null;

  public GeoLayerMappingPanel(GeoRasterTool georasterTool)
  {
    super();
    setPreferredSize(new Dimension(180,300));
    setMinimumSize(new Dimension(180,300));
    setBackground (Color.white);
    setLayout (new BorderLayout());

    JPanel listPanel  = new JPanel(new GridBagLayout());
    JPanel undoPanel = new JPanel(new BorderLayout());
    // Pressing this button, or its mnemonic U, runs actionPerformed, the only path that applies
    // the chosen bands.
    JButton undo     = new JButton(" Refresh ");
    undo.addActionListener(this);
    undo.setMnemonic('U');
    undo.setBorder(BorderFactory.createRaisedBevelBorder());
    JPanel undoPanel2  = new JPanel(new GridBagLayout());
    undoPanel2.add(undo,
                   new GridBagConstraints
                     (0, 0, 1, 1, 0.0, 0.0,
                      GridBagConstraints.CENTER,
                      GridBagConstraints.HORIZONTAL,
                      new Insets(6, 6, 6, 3), 0, 0));
    undoPanel.add(undoPanel2, BorderLayout.EAST);

    add(listPanel, BorderLayout.CENTER);
    add(undoPanel, BorderLayout.SOUTH);

    JLabel l_label = new JLabel("Red");
    l_label.setHorizontalAlignment(JLabel.CENTER);
    JScrollPane scrollPane = new JScrollPane(m_redList);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(l_label, BorderLayout.NORTH);
    panel.add(scrollPane, BorderLayout.CENTER);
    // The three lists sit in grid columns 0, 1 and 2 with equal horizontal weight, so they share
    // the width evenly.
    listPanel.add(panel,
                  new GridBagConstraints
                    (0, 0, 1, 1, 1.0, 10.0,
                     GridBagConstraints.CENTER, 
                     GridBagConstraints.BOTH,
                     new Insets(0, 0, 0, 0), 0, 0));

    l_label = new JLabel("Green");
    l_label.setHorizontalAlignment(JLabel.CENTER);
    scrollPane = new JScrollPane(m_greenList);
    panel = new JPanel(new BorderLayout());
    panel.add(l_label, BorderLayout.NORTH);
    panel.add(scrollPane, BorderLayout.CENTER);
    listPanel.add(panel,
                  new GridBagConstraints
                    (1, 0, 1, 1, 1.0, 10.0,
                     GridBagConstraints.CENTER,
                     GridBagConstraints.BOTH,
                     new Insets(0, 0, 0, 0), 0, 0));

    l_label = new JLabel("Blue");
    l_label.setHorizontalAlignment(JLabel.CENTER);
    scrollPane = new JScrollPane(m_blueList);
    panel = new JPanel(new BorderLayout());
    panel.add(l_label, BorderLayout.NORTH);
    panel.add(scrollPane, BorderLayout.CENTER);
    listPanel.add(panel,
                  new GridBagConstraints
                    (2, 0, 1, 1, 1.0, 10.0,
                     GridBagConstraints.CENTER,
                     GridBagConstraints.BOTH,
                     new Insets(0, 0, 0, 0), 0, 0));

    m_redList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_greenList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_blueList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    m_georasterTool = georasterTool;
  }

  public void setList(GeoImagePanel in_imagePanel, JGeoRaster jgeor)
  {
    // The image panel is stored even when no raster is given; a later Refresh then does nothing
    // because the raster stays null.
    m_imagePanel = in_imagePanel;
    if (jgeor == null)
      return;

    m_jgeor = jgeor;

    int numBands = jgeor.getNumBands();
    // Every list gets the same labels "1".."numBands", so a list position is always the band
    // number minus one.
    String[] content = new String[numBands];
    for (int i = 0; i < numBands; i ++)
      content[i] = String.valueOf(i + 1);

    m_redList.setListData(content);
    // For example, a default red band of 3 selects index 2, labelled "3".
    m_redList.setSelectedIndex(jgeor.getDefaultRed() - 1);
    m_redList.revalidate();

    m_greenList.setListData(content);
    m_greenList.setSelectedIndex(jgeor.getDefaultGreen() - 1);
    m_greenList.revalidate();

    m_blueList.setListData(content);
    m_blueList.setSelectedIndex(jgeor.getDefaultBlue() - 1);
    m_blueList.revalidate();
  }


  public void actionPerformed(ActionEvent event)
  {
    if (m_jgeor == null)
      return;

    // A list with no selection returns -1, which is written as band 0.
    m_jgeor.setDefaultRed(m_redList.getSelectedIndex() + 1);
    m_jgeor.setDefaultGreen(m_greenList.getSelectedIndex() + 1);
    m_jgeor.setDefaultBlue(m_blueList.getSelectedIndex() + 1);
    // The new defaults are set before the redraw so the image panel sees them.
    m_imagePanel.updateImagePanel();
  }
}
