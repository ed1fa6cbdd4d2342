package kd.hrmp.hrss.business.domain.search.service.es;

import java.io.IOException;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.EsCommonUtils;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Elasticsearch client util
 *
 */
public class ElasticsearchClientUtil {

    private static final Log LOGGER = LogFactory.getLog(ElasticsearchClientUtil.class );

    private static RestHighLevelClient client = null;

    private ElasticsearchClientUtil(){

    }

    /**
     * Returns the shared client, creating it on first use and rebuilding it when a ping fails or
     * throws. Synchronized so that only one thread replaces the static client at a time.
     */
    public static synchronized RestHighLevelClient getClient() {

    	if (client == null) {
    		client = createClient();
        }
	    try {
	    	boolean ping = client.ping(RequestOptions.DEFAULT);
	    	if (!ping) {
				// When ping returns false, that is, the ping response SC_OK is 0, it is considered that our HTTP connection is abnormal,
				// and we need to reestablish the HTTP connection
				closeClient();
                client = createClient();
			}
   		} catch (IOException e) {
   			// An IOException from ping is treated like a false ping: the old client is closed and
   			// a new one built from the "hr" server config.
   			closeClient();
            client = createClient();
   		}
        
        return client;
    }

    private static RestHighLevelClient createClient(){

    	Map<String,String> configMap = EsCommonUtils.getServerConfig("hr");
        return SmartSearchEsAccess.createRestHighLevelClient(configMap);
    }

    //close HTTP connection
    public static synchronized void closeClient() {
    	
        // If close throws, the field keeps the old client, so the next getClient call pings it
        // again and rebuilds it if needed.
        if (client != null) {
            try{
                client.close();
                client = null;
            } catch (Exception e){
                LOGGER.error(e);
            }
            
        }
    }
}
