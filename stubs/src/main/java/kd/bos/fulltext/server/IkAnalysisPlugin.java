// Stand-in for the IK analysis plug-in of the host's search server: registers the global analyzers
// ik_max_word and ik_smart, both handing on to the IK Lucene analyzer (org.wltea.analyzer.lucene.IKAnalyzer).
package kd.bos.fulltext.server;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.analysis.AbstractIndexAnalyzerProvider;
import org.elasticsearch.index.analysis.AnalyzerProvider;
import org.elasticsearch.indices.analysis.AnalysisModule.AnalysisProvider;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class IkAnalysisPlugin extends Plugin implements AnalysisPlugin {

    private static final String IK_MAX_WORD = "ik_max_word";

    private static final String IK_SMART = "ik_smart";

    @Override
    public Map<String, AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> getAnalyzers() {
        Map<String, AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> analyzers = new HashMap<>(4);
        analyzers.put(IK_MAX_WORD, (indexSettings, env, name, settings) -> new IkAnalyzerProvider(indexSettings, name, settings, false));
        analyzers.put(IK_SMART, (indexSettings, env, name, settings) -> new IkAnalyzerProvider(indexSettings, name, settings, true));
        return analyzers;
    }

    /**
     * One IK analyzer per registered name: finest-grained splitting for ik_max_word, smart splitting for ik_smart.
     */
    private static final class IkAnalyzerProvider extends AbstractIndexAnalyzerProvider<IKAnalyzer> {

        private final IKAnalyzer analyzer;

        private IkAnalyzerProvider(IndexSettings indexSettings, String name, Settings settings, boolean useSmart) {
            super(indexSettings, name, settings);
            this.analyzer = new IKAnalyzer(useSmart);
        }

        @Override
        public IKAnalyzer get() {
            return analyzer;
        }
    }
}
