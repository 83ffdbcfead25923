package Brinotia;

public interface PipelineSource {
    /**
     * Returns a Catalog; the arguments decide which pipeline is given.
     */
    Catalog getPipeline(Object[] args);
}
