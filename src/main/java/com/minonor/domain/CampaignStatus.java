package com.minonor.domain;

/** An archived campaign stays readable but is read-only. */
public enum CampaignStatus {
    /**
     * ApiDtos.CampaignStatusDto declares the same constant names.
     */
    ACTIVE,
    ARCHIVED
}
