/*
 * Exception that carries a CloudError value in its error property.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.cloud.CloudError

class CloudErrorException(
    val error: CloudError
) : Exception()
