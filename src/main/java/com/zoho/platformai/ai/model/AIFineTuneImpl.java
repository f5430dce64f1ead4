/*
 * Mutable bean implementing AIFineTune: each getter returns whatever its setter last stored, and
 * nothing is validated, so fields that were never set come back as null.
 */
package com.zoho.platformai.ai.model;

public class AIFineTuneImpl implements AIFineTune
{
    private String baseModel;
    private String trainingFileId;
    private String validationFileId;
    private String displayName;

    /**
     * Boxed Integer, so an epoch that was never set reads as null rather than 0.
     */
    private Integer epoch;

    @Override
    public String getBaseModel()
    {
        return baseModel;
    }

    public void setBaseModel(String baseModel)
    {
        this.baseModel = baseModel;
    }

    @Override
    public String getTriainingFileId()
    {
        return trainingFileId;
    }

    /**
     * Writes trainingFileId, the field that getTriainingFileId returns; the setter keeps the
     * getter's spelling.
     */
    public void setTriainingFileId(String trainingFileId)
    {
        this.trainingFileId = trainingFileId;
    }

    @Override
    public String getValidationFileId()
    {
        return validationFileId;
    }

    public void setValidationFileId(String validationFileId) {
        this.validationFileId = validationFileId;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public Integer getEpoch()
    {
        return epoch;
    }

    public void setEpoch(Integer epoch)
    {
        this.epoch = epoch;
    }
}
