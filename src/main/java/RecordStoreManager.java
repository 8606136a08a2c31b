/*
 * Stores and reloads strings as records in one record store. Call open first, because addRecord,
 * readRecords and close all use the store it sets. Errors are printed or ignored, never thrown.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {
    private RecordStore store = null;

    public final void open(String storeName){
      try{
        store = RecordStore.openRecordStore(storeName, true);
        System.out.println("Open record store");
      }
      catch(Exception e){
        e.printStackTrace();
      }
       
    }
    
    public final void close(){
      try{
        store.closeRecordStore();
      }
      catch(Exception e){}
    }   
    
    public final void addRecord(String s){
      // Uses the platform default encoding, the same one new String uses in readRecords.
      byte[] b = s.getBytes();
      try{
        store.addRecord(b,0,b.length);
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
   
    public final Vector readRecords(){
      byte[] b = null;
      Vector v = new Vector();
      System.out.println("Read records");
      try{
        b = new byte[5];
        for(int i = 1; i<=store.getNumRecords(); i++){
          System.out.println("Read records 1---");
          // grow the buffer when a record does not fit
          if(store.getRecordSize(i) > b.length){
            b = new byte[store.getRecordSize(i)];
             }
          // The reused buffer may be longer than this record, so len limits the string.
          int len = store.getRecord(i,b,0);
          System.out.println("------------------------------");
          String str = new String(b,0,len);
          v.addElement(str);
          System.out.println("Record "+i+" : "+str);
          System.out.println("------------------------------");
         } 
      }
      catch(Exception e){
      }
      // If an exception stops the loop, the strings read before it are still returned.
      return v;
    }
    
    public static void deleteStore(String storeName) {
      // Deletion is tried only when the device lists some store; failures are ignored.
      if (RecordStore.listRecordStores() != null) {
       try {
         RecordStore.deleteRecordStore(storeName);
         }
      catch (Exception e) {}
     }
   }
}
