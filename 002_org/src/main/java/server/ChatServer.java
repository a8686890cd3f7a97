/*
 * Serves signing requests over WebSocket. Each text message goes to one shared emsignerParser, and
 * its reply is sent back on the same connection. On open, the client receives a status block with
 * port, version and ID. A count of received messages decides whether closing or failing
 * connections also close the signer UI. When an error arrives without a connection, the server
 * asks its ServerUI to restart on the next entry of a fixed port list.
 */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

import org.dalvetix.emsignerParser;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatServer extends WebSocketServer {
                /**
                 * Static, so the count is shared by every ChatServer instance and retries continue
                 * across restarts made through the console.
                 */
                static int attempts = 0; 
                /**
                 * attempts is incremented before indexing, so successive retries use ports[1] to
                 * ports[4]. A fifth retry indexes ports[5] and lands in the
                 * ArrayIndexOutOfBoundsException handler.
                 */
                static int[] ports={1585,2095,2568,2868,4587};
               ServerUI console;
               int portNumber;   
               static String version = "2.6";    
               static String ID = "gstnInfy";
                emsignerParser parser = new emsignerParser();
                /**
                 * Only ever incremented, so once any message has arrived, every later close or
                 * connection error calls closeUI.
                 */
                int onMessage = 0;
                public ChatServer(int port, ServerUI parent) throws UnknownHostException {
                        super(new InetSocketAddress(port));
                       console = parent;
                       portNumber = port;                       
                }

                /**
                 * Leaves console null and portNumber 0, values the handlers below read.
                 */
                public ChatServer(InetSocketAddress address) {
                       super(address);
                }

                @Override
               public void onOpen(WebSocket conn, ClientHandshake handshake) {
                       // On port 1585 this sends "status = success\nport = 1585\nversion = 2.6\nID
                       // = gstnInfy", in the same key = value form the requests use.
                       String status = "status = success\nport = "+portNumber+"\nversion = "+version+"\nID = "+ID;
							conn.send(status);
							console.println(conn.getRemoteSocketAddress().getAddress().getHostAddress() + " connected to the server");  
                }

                @Override
               public void onClose(WebSocket conn, int code, String reason, boolean remote) {                       
                       // The signer UI is closed only if at least one request was handled on this
                       // server.
                       if(onMessage>0){
                              System.out.println("closing applet");
                              parser.closeUI();                             
                       }
                       console.println(conn + " disconnected from server.");
                }

                @Override
               public void onMessage(WebSocket conn, String message) {  
                       console.println("Request started"); 
                       onMessage++;
                       // The reply is sent unchanged: "" for a non-sign action and "error -
                       // request is null" for null or empty text.
                       String response = parser.ParseRequest(message);
                       console.println(response);
                       conn.send(response);    
               }

              public void onFragment(WebSocket conn, Framedata fragment) {
   	               console.println( "received fragment: " + fragment );
              }
		
                public static void main(String args[]) throws InterruptedException, IOException {
                }
                @Override
                public void onError( WebSocket conn, Exception ex ) { 
                        ex.printStackTrace();
                        // A non-null connection means the error belongs to a live client, so the
                        // server keeps running and only the UI is closed.
                        if( conn != null ) {                              
                                 if(onMessage>0){                                         
                                       System.out.println("closing applet");                                         
                                       parser.closeUI();                                         
                                 }                                  
                              console.println("some errors like port binding failed may not be assignable to a specific websocket");
                        } else {
                              // A port that can't be bound is reported without a websocket: try the next port.
                              startOnNextPort();
                        }                        
                }
                
              // Retries on the next fallback port; once the ports run out, reports the failure and exits.
              public void startOnNextPort(){
                 try{
              // Trace: with attempts at 0, it becomes 1 and restarts on ports[1] (2095); with
              // attempts at 4, it becomes 5 and ports[5] throws.
              if(attempts<=4){
                     // portNumber is the port of this instance, that is, the one that just failed.
                     System.out.println("Failed to start server in port "+portNumber);
                     attempts++;
                     console.restartServer(ports[attempts]);                     
              }else{
                   // Passing console as the dialog parent centres the error over the server window
                   // before the process ends.
                   JOptionPane.showMessageDialog(console,
                                            "Failed to start emSigner service",
                                            "emSigner",
                                            JOptionPane.ERROR_MESSAGE);                     
                     // Ends the whole JVM, so no further retry or request handling happens.
                     System.exit(0);
              }
                 }catch(ArrayIndexOutOfBoundsException ex){                       
                         // Reached when attempts has gone past the last index of ports, and
                         // handled the same way as the else branch.
                         JOptionPane.showMessageDialog(console,
                                            "Failed to start emSigner service",
                                            "emSigner",
                                            JOptionPane.ERROR_MESSAGE);                       
                   System.exit(0);
              }
        }
        
        
}
