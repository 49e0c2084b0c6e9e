package oracle.spatial.georaster.grviewer;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * Subclass of ComponentAdapter that is used to resize the Viewer.
 */
public class GRViewerComponentAdapter extends ComponentAdapter
{
  GRViewer grv;
  
  /**
   * Default constructor for the object.
   * @param grv The GRViewer object that is being listened to.
   */
  public GRViewerComponentAdapter(GRViewer grv)
  {
    this.grv = grv;
  }

  /**
   * Method that is called whenever the GRViewer object is resized.
   * @param ce ComponentEvent object that is sent to the listener.
   */
    public void componentResized(ComponentEvent ce)
  {
    // The component is the scroll pane this listener is attached to.
    Dimension d = ce.getComponent().getSize();
    //return if the viewer has only been moved around.
    if((d.getWidth()==grv.oldSize.getWidth())&&(d.getHeight()==grv.oldSize.getHeight()))
      return;
    grv.oldSize = d;
    grv.loading = true;
    grv.updateStatus("Resized. Retrieving from Oracle...");
    
    //get the current viewWidthPix and viewHeightPix
    //loading the view window with +100 pixels for buffer.
    grv.viewWidthPix = (int)(d.getWidth())+100;
    grv.viewHeightPix = (int)(d.getHeight())+100;
    
    //update nViewRows and nViewCols
    //set the number of rows
    if(grv.jgeor!=null){
      grv.nViewRows = Math.min(GRViewer.grvCeil((double)grv.viewHeightPix/(double)grv.blockSizeY),
                               grv.jgeor.getTotalRowBlocks());
      //set the number of columns
      grv.nViewCols = Math.min(GRViewer.grvCeil((double)grv.viewWidthPix/(double)grv.blockSizeX),
                               grv.jgeor.getTotalColumnBlocks());
    }
    else{
      grv.nViewRows = 0;
      grv.nViewCols = 0;
    }

    //determine where the view will be positioned in pixel space as a result to the resizing operation.
    //get the current bottom right coordinates.
    grv.endPixX = Math.min(grv.startPixX+grv.viewWidthPix+100,grv.curDimX);
    grv.endPixY = Math.min(grv.startPixY+grv.viewHeightPix+100,grv.curDimY);

    grv.startPixX = Math.max(grv.endPixX-grv.viewWidthPix-100,0);
    grv.startPixY = Math.max(grv.endPixY-grv.viewHeightPix-100,0);

    // If the window touches the left edge, the view starts at it. Otherwise it starts 100 pixels
    // in, leaving a buffer on both sides.
    if(grv.endPixX-grv.viewWidthPix-100<=0)
      grv.oriPixX = grv.startPixX;
    else
      grv.oriPixX = grv.startPixX+100;
    
    if(grv.endPixY-grv.viewHeightPix-100<=0)
      grv.oriPixY = grv.startPixY;
    else
      grv.oriPixY = grv.startPixY+100;

    try{
      //get the new imagery and then display it. cancel the operation
      //if an exception is thrown.
      grv.dontResize = true;
      RenderedImage ri;
      if(grv.jgeor!=null)
        ri = grv.jgeor.getRasterImage(grv.conn,grv.pyramidLevel,grv.startPixX,grv.startPixY,grv.endPixX,grv.endPixY);
      else
        ri = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
      // Hidden during the swap. updateViewer makes it visible again.
      grv.ip.setVisible(false);
      grv.updateViewer(ri,false);
    }
    catch(Exception E){
      grv.updateStatus("Resize operation failed.");
      //try and do a refresh here.
      grv.viewer.paintComponents(grv.viewer.getGraphics());
      grv.loading = false;
      return;
    }
    grv.updateStatus("Done.");
    
  }
}
