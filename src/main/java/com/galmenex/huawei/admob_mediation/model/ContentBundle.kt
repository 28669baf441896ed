/*
 * Holds mutable text fields describing one piece of content, all defaulting to empty strings.
 */
package com.galmenex.huawei.admob_mediation.model

class ContentBundle {

    /**
     * No field is nullable, so any value never assigned stays empty.
     */
    var channelCategoryCode: String = ""
    var title: String = ""
    var tags : String = ""
    var relatedPeople : String = ""
    var content : String = ""
    var contentID: String = ""
    var category: String = ""
    var subcategory: String = ""
    var thirdCategory: String = ""

}
