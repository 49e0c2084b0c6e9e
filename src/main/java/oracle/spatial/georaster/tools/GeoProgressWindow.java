package oracle.spatial.georaster.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Shows a message in the status area while a fetch runs, with a dot added every half second
 * until stop.
 */
class GeoProgressWindow
{
  private final String m_message;
  private final JTextArea m_statusArea;
  private final Timer m_timer;

  GeoProgressWindow(String message, JTextArea statusArea)
  {
    m_message = message;
    m_statusArea = statusArea;
    m_timer = new Timer(500, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        m_statusArea.append(".");
      }
    });
  }

  void start()
  {
    m_statusArea.setText(m_message);
    m_timer.start();
  }

  void stop()
  {
    m_timer.stop();
  }
}
