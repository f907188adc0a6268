package com.zalnomex.slithercrawl
